package app.widget.res;

/** Id del layout del widget. */
public abstract class WidgetLayoutIds {
    /**
     * WidgetHoy builds every RemoteViews from this layout id.
     */
    public static int widgetLayout = 0x7F0B002B;
}
