/*
 * Lookup tables of flight controller names, where the array position is the numeric value that the
 * name stands for.
 */
package com.prireto.bestbfcli.model;

public class FlightConstants
{
    /**
     * The index of each entry is the feature's bit position, so entries must keep their places;
     * blank slots hold positions that have no name.
     */
    public static final String featureNames[] = {
            "RX_PPM",
            "",
            "INFLIGHT_ACC_CAL",
            "RX_SERIAL",
            "MOTOR_STOP",
            "SERVO_TILT",
            "SOFTSERIAL",
            "GPS",
            "",
            "RANGEFINDER",
            "TELEMETRY",
            "",
            "3D",
            "RX_PARALLEL_PWM",
            "RX_MSP",
            "RSSI_ADC",
            "LED_STRIP",
            "DISPLAY",
            "OSD",
            "",
            "CHANNEL_FORWARDING",
            "TRANSPONDER",
            "AIRMODE",
            "",
            "",
            "RX_SPI",
            "SOFTSPI",
            "ESC_SENSOR",
            "ANTI_GRAVITY",
            "DYNAMIC_FILTER"
        };

    /**
     * Mixer names indexed by mixer type number, so "TRI" is type 0 and "QUADX" is type 2;
     * inserting an entry shifts every later number.
     */
    public static final String mixerNames[] = new String[] {
            "TRI",
            "QUADP",
            "QUADX",
            "BI",
            "GIMBAL",
            "Y6",
            "HEX6",
            "FLYING_WING",
            "Y4",
            "HEX6X",
            "OCTOX8",
            "OCTOFLATP",
            "OCTOFLATX",
            "AIRPLANE",
            "HELI_120_CCPM",
            "HELI_90_DEG",
            "VTAIL4",
            "HEX6H",
            "PPM_TO_SERVO",
            "DUALCOPTER",
            "SINGLECOPTER",
            "ATAIL4",
            "CUSTOM",
            "CUSTOMAIRPLANE",
            "CUSTOMTRI",
            "QUADX1234"
        };

    static {
        String sensorNames[] = new String[] {
            "GYRO",
            "ACC",
            "BARO",
            "MAG",
            "RANGEFINDER",
            "GPS",
            "GPS+MAG"
        };
    }

    /**
     * Four names indexed from 0, so "rates" is index 2.
     */
    public static final String profileNames[] = new String[] {
            "master",
            "profile",
            "rates",
            "all"
        };
}
