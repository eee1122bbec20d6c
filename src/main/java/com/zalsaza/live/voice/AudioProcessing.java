package com.zalsaza.live.voice;

/**
 * Static wrappers over native audio processing. This class loads no library; calling a native
 * method before its library is loaded throws UnsatisfiedLinkError.
 */
public class AudioProcessing {
    /* Noise Suppression */
    public static class NsModes {
        /**
         * These fields are not final, so any code can reassign them at runtime.
         */
        public static int kNsUnchanged = 0;

        public static int kNsDefault = 1;

        public static int kNsConference = 2;

        /**
         * Low suppression.
         */
        public static int kNsLowSuppression = 3;

        /**
         * Moderate suppression.
         */
        public static int kNsModerateSuppression = 4;

        /**
         * High suppression.
         */
        public static int kNsHighSuppression = 5;

        /**
         * Very High suppression.
         */
        public static int kNsVeryHighSuppression = 6;
    };

    /* Automatic Gain Control */
    public static class AgcModes {
        /**
         * This has the same value as kAgcModeAdaptiveAnalog, so the native side gets 0 for both.
         */
        public static int kAgcModeUnchanged = 0;

        /**
         * Adaptive mode intended for use if an analog volume control is
         * available on the capture device.
         */
        public static int kAgcModeAdaptiveAnalog = 0;

        /**
         * Adaptive mode intended for situations in which an analog volume
         * control is unavailable; scaling is applied in the digital domain.
         */
        public static int kAgcModeAdaptiveDigital = 1;

        /**
         * Fixed mode which enables only the digital compression stage.
         */
        public static int kAgcModeFixedDigital = 2;
    };

    /* Echo Control */
    public static class EcModes {
        public static int kEcUnchanged = 0;

        /**
         * Normal echo suppression.
         */
        public static int kEcDefault = 1;

        public static int kEcConference = 2;

        public static int kEcAec = 3;

        /* Mobile optimized echo suppression */
        public static int kEcAecm = 4;
    };

    /* Echo Control Mobile */
    public static class AecmModes {
        /* Quiet earpiece or headset use */
        public static int kAecmQuietEarpieceOrHeadset = 0;
        /* Earpiece or handset use                 */
        public static int kAecmEarpiece = 1;
        /* Loud earpiece or quiet speakerphone use */
        public static int kAecmLoudEarpiece = 2;
        /* Speakerphone use                        */
        public static int kAecmSpeakerphone = 3;
        /* Loud speakerphone use                   */
        public static int kAecmLoudSpeakerphone = 4;
    };

    /* NS Level */
    public static class AnsLevel {
        /**
         * This scale runs 0 to 3 and does not match NsModes, where kNsLowSuppression is 3.
         */
        public static int kLow = 0;
        public static int kModerate = 1;
        public static int kHigh = 2;
        public static int kVeryHigh = 3;
    }

    /**
     * The enable setters keep the current mode by passing the Unchanged value, and return the
     * native status code.
     */
    public static int setAecStatus(boolean enable) {
        return SetAecStatus(enable, EcModes.kEcUnchanged);
    }

    public static boolean isEnableAec() {
        return IsEnableAec();
    }

    public static int setAnsStatus(boolean enable) {
        return SetAnsStatus(enable, NsModes.kNsUnchanged);
    }

    public static boolean isEnableAns() {
        return IsEnableAns();
    }

    public static int setAgcStatus(boolean enable) {
        return SetAgcStatus(enable, AgcModes.kAgcModeUnchanged);
    }

    public static boolean isEnableAgc() {
        return IsEnableAgc();
    }

    public static int setVadStatus(boolean enable) {
        return SetVadStatus(enable);
    }

    public static boolean isEnableVad() {
        return IsEnableVad();
    }

    public static native int SetAecStatus(boolean enable, int mode);

    public static native int SetAnsStatus(boolean enable, int mode);

    public static native int SetAgcStatus(boolean enable, int mode);

    /**
     * The HP calls have no wrapper and must be called directly.
     */
    public static native int SetHPStatus(boolean enable);

    public static native int SetVadStatus(boolean enable);

    public static native boolean IsEnableAec();

    public static native boolean IsEnableAns();

    public static native boolean IsEnableAgc();

    public static native boolean IsEnableHP();

    public static native boolean IsEnableVad();
}
