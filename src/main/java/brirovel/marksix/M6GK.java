/*
 * Holds package-visible feature switches, all off by default except ssl, plus two integer settings
 * starting at zero.
 */
package brirovel.marksix;

public class M6GK {
    boolean stat_ad_enable = false, front_ad_enable = false, app_tray_enable = false,
            front_ad_bottom = false, badging_enable = false, chinese_price = false,
            quick_update = false;
    boolean ssl = true;
    int front_news = 0, front_ad_freq = 0;
}
