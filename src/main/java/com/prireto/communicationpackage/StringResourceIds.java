/*
 * Holds integer identifiers for string resources as public static constants, one per resource
 * name, for other code to reference by name. The class holds only fixed values and no logic.
 */
package com.prireto.communicationpackage;

/**
 * Declared final so it cannot be subclassed; it has only static members.
 */
public final class StringResourceIds {
    public static final int SerialPort = 2131689474;
    public static final int SerialPortBaudRate = 2131689475;
    public static final int WiFi = 2131689476;
    public static final int abc_action_bar_home_description = 2131689477;
    public static final int abc_action_bar_up_description = 2131689478;
    public static final int abc_action_menu_overflow_description = 2131689479;
    public static final int abc_action_mode_done = 2131689480;
    public static final int abc_activity_chooser_view_see_all = 2131689481;
    public static final int abc_activitychooserview_choose_application = 2131689482;
    public static final int abc_capital_off = 2131689483;
    public static final int abc_capital_on = 2131689484;
    public static final int abc_menu_alt_shortcut_label = 2131689485;
    public static final int abc_menu_ctrl_shortcut_label = 2131689486;
    public static final int abc_menu_delete_shortcut_label = 2131689487;
    public static final int abc_menu_enter_shortcut_label = 2131689488;
    public static final int abc_menu_function_shortcut_label = 2131689489;
    public static final int abc_menu_meta_shortcut_label = 2131689490;
    public static final int abc_menu_shift_shortcut_label = 2131689491;
    public static final int abc_menu_space_shortcut_label = 2131689492;
    public static final int abc_menu_sym_shortcut_label = 2131689493;
    public static final int abc_prepend_shortcut_label = 2131689494;
    public static final int abc_search_hint = 2131689495;
    public static final int abc_searchview_description_clear = 2131689496;
    public static final int abc_searchview_description_query = 2131689497;
    public static final int abc_searchview_description_search = 2131689498;
    public static final int abc_searchview_description_submit = 2131689499;
    public static final int abc_searchview_description_voice = 2131689500;
    public static final int abc_shareactionprovider_share_with = 2131689501;
    public static final int abc_shareactionprovider_share_with_application = 2131689502;
    public static final int abc_toolbar_collapse_description = 2131689503;
    public static final int app_name = 2131689506;
    public static final int bluetooth = 2131689513;
    public static final int bluetoothLE = 2131689514;
    /**
     * A blank final assigned in the static block below, so unlike the other fields it is not a
     * compile-time constant. It cannot be used as a switch case label, and it gets its value when
     * the class is initialized rather than being inlined at each use.
     */
    public static final int BT_device_not_set;
    public static final int connect_automatically_to_device_that_has_below_text_in_name = 2131689520;
    public static final int connection_type = 2131689524;
    public static final int device = 2131689759;
    public static final int device_search = 2131689760;
    public static final int ex_192_168_4_1 = 2131689763;
    public static final int ex_23 = 2131689764;
    public static final int na = 2131692156;
    public static final int password = 2131692158;
    public static final int port = 2131692164;
    public static final int search_menu_title = 2131692167;
    public static final int selected_device_name = 2131692168;
    public static final int server_ip_address = 2131692169;
    public static final int status_bar_notification_info_overflow = 2131692170;

    static {
        // Runs once during class initialization; Java requires a blank static final to be assigned
        // exactly once here, before any code can read it.
        BT_device_not_set = 2131689472;
    }
}
