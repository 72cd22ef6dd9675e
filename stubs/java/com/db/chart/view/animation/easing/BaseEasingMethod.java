// Stand-in for the chart library's BaseEasingMethod: the type of an animation's easing.
package com.db.chart.view.animation.easing;

public abstract class BaseEasingMethod {
}
