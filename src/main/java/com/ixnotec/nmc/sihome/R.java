package com.ixnotec.nmc.sihome;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_large=0x7f020001;
        public static final int icon_normal=0x7f020002;
        public static final int icon_small=0x7f020003;
        public static final int no_service=0x7f020004;
        public static final int prov_image=0x7f020005;
        public static final int prov_image_large=0x7f020006;
        public static final int prov_image_normal=0x7f020007;
        public static final int prov_image_normal_ldpi=0x7f020008;
        public static final int prov_image_small=0x7f020009;
    }
    public static final class string {
        public static final int app_label=0x7f030000;
    }
    public static final class style {
        public static final int Theme_NMC_DEFAULT=0x7f040000;
    }
}
