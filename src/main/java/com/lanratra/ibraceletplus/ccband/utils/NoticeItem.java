package com.lanratra.ibraceletplus.ccband.utils;

/**
 * A message kept in NoticeItems.
 */
public class NoticeItem {
}
