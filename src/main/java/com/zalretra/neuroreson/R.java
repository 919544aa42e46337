package com.zalretra.neuroreson;

public final class R {
    private R() {}
    public static final class color {
        public static int colorPrimary=0x7f05002d;
        public static int colorPrimaryDark=0x7f05002e;
        public static int iconBackground=0x7f050039;
        public static int neuro_notif_action_icon=0x7f050046;
        public static int splashscreen_background=0x7f050058;
        private color() {}
    }
    public static final class drawable {
        public static int assets_icon=0x7f07004f;
        public static int ic_neuro_notif_pause=0x7f07005f;
        public static int ic_neuro_notif_play=0x7f070060;
        public static int ic_neuro_notif_stop=0x7f070061;
        public static int rn_edit_text_material=0x7f070070;
        public static int splashscreen=0x7f070071;
        public static int splashscreen_image=0x7f070072;
        private drawable() {}
    }
    public static final class id {
        public static int notification_btn_stop=0x7f080093;
        public static int notification_btn_toggle=0x7f080094;
        public static int notification_clock=0x7f080095;
        public static int notification_status=0x7f080098;
        public static int notification_title=0x7f080099;
        private id() {}
    }
    public static final class integer {
        public static int react_native_dev_server_port=0x7f090004;
        private integer() {}
    }
    public static final class layout {
        public static int notification_player=0x7f0b0026;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
        private mipmap() {}
    }
    public static final class raw {
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f0d0000;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f0d0001;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f0d0002;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f0d0003;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f0d0004;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f0d0005;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f0d0006;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f0d0007;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f0d0008;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f0d0009;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f0d000a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f0d000b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f0d000c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f0d000d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f0d000e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f0d000f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f0d0010;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f0d0011;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f0d0012;
        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f0e001f;
        public static int media_action_pause=0x7f0e0046;
        public static int media_action_play=0x7f0e0047;
        public static int media_action_stop=0x7f0e0048;
        public static int media_playback_channel_desc=0x7f0e0049;
        public static int media_playback_channel_name=0x7f0e004a;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f0f0007;
        public static int ResetEditText=0x7f0f00b2;
        public static int Theme_App_SplashScreen=0x7f0f0104;
        private style() {}
    }
}
