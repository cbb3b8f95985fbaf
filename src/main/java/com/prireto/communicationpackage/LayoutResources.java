package com.prireto.communicationpackage;

/**
 * Layout ids of the connection screens, by the names their code uses, from the generated R.
 */
public final class LayoutResources {
    /**
     * These names follow the layout file names, as R.layout fields do.
     */
    public static final int activity_driver_configuration = R.layout.activity_driver_configuration;
    public static final int fragment_driver_configuration = R.layout.fragment_driver_configuration;
    public static final int device_selection_fragment_layout = R.layout.device_selection_fragment_layout;

    private LayoutResources() {
    }
}
