// Replacement for the android-wheel widget, which no registry here serves, written from the app's
// callers: told when a wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
