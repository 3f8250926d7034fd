/*
 * Column names for a table of launcher badge records: row id, activity class, package, unread
 * count and icon.
 */
package com.tordenor.badge;

/**
 * Package-private, so only classes in this package can use these names.
 */
interface BadgeColumns {

    String ID = "_id";

    /**
     * 启动的Activity完整路径
     */
    String CLASS = "class";
    /**
     * 包名
     */
    String PACKAGE = "package";
    /**
     * 新消息数量
     */
    String BADGE_COUNT = "badgecount";

    String ICON = "icon";

}
