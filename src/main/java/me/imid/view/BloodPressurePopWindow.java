/*
 * Wraps an inflated layout in a focusable, animated popup window that spans the screen width less
 * 80 px and wraps its content height. showPopupWindow toggles it between shown and dismissed.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanratra.ibraceletplus.ccband.R;

public class BloodPressurePopWindow extends PopupWindow {

    private View conentView;
    private Context context;

    @SuppressLint("InflateParams")
	public BloodPressurePopWindow(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = inflater.inflate(R.layout.blood_pressure_pop, null);
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        this.setContentView(conentView);
        // 设置弹出窗体的宽
        this.setWidth(w-80);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // 刷新状态
        this.update();
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 点back键和其他地方使其消失
        this.setBackgroundDrawable(dw);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);

        this.context = context;
    }

    /**
     * 显示popupWindow，已显示时关闭
     */
    public void showPopupWindow(View parent) {

    	// The cast back to Activity holds because the constructor only accepts an Activity.
    	int h = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
        int dis = (int) (context.getResources().getDisplayMetrics().density * 4);

        if (!this.isShowing()) {

            // The window is centered on screen, then shifted left by 4 dp and down by a tenth of
            // the display height. On a 1920 px tall screen at density 3 that is 12 px left and 192
            // px down.
            this.showAtLocation(parent, Gravity.CENTER, -dis, h / 10);
        } else {
            this.dismiss();
        }
    }
}
