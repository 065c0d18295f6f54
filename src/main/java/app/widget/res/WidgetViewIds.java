/*
 * Static int resource ids that WidgetHoy passes to RemoteViews to fill and wire the widget's
 * views. The fields are public, static and not final.
 */
package app.widget.res;

/** Ids de las vistas del layout del widget. */
public abstract class WidgetViewIds {
    public static int dataPanel = 0x7F0800B7, prospectsButton = 0x7F0800B8, quotesButton = 0x7F0800B9;
    public static int planButton = 0x7F0800BA, pendingCountView = 0x7F0800BB, overdueView = 0x7F0800BC;
    public static int waitingCountView = 0x7F0800BD, proposalsView = 0x7F0800BE, earningsView = 0x7F0800BF;
    public static int titleView = 0x7F0800C0, statusView = 0x7F0800C1, mainButton = 0x7F0800C2;
    public static int tasksCountView = 0x7F0800C3, taskLabelView = 0x7F0800C4;
}
