package com.apptimize;

/**
 * First stage of the enrollment listener: lets through the variants that are enrolled and hands the others to the
 * listener of left-out variants, if there is one.
 */
class m_ extends BaseListener {
    private static final String TAG = m_.class.getSimpleName();

    private final BaseListener leftOut;
    private ViewStateTracker targeting;
    private hn forcing;
    private h_ enrolled;

    m_(BaseListener leftOut) {
        super();
        this.leftOut = leftOut;
    }

    @Override
    public boolean handleEvent(Event event) {
        if (enrolled.get()) {
            return true;
        }
        Log.verbose(TAG, "" + targeting.isSuppressed() + "" + forcing.appliesHere());
        if (leftOut != null) {
            leftOut.handleEvent(event);
        }
        return false;
    }

    static ViewStateTracker _access$1502(m_ stage, ViewStateTracker targeting) {
        stage.targeting = targeting;
        return targeting;
    }

    static hn _access$1602(m_ stage, hn forcing) {
        stage.forcing = forcing;
        return forcing;
    }

    static h_ _access$1702(m_ stage, h_ enrolled) {
        stage.enrolled = enrolled;
        return enrolled;
    }
}
