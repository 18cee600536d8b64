package ir.quarofen.ava;

public final class R {
    private R(){}
    public static final class drawable {
        public static int app_icon = 2131034112, ic_arrow_down = 2131034194, ic_arrow_left = 2131034195,
                ic_arrow_up = 2131034196, ic_check = 2131034197, ic_chevron_down = 2131034198, ic_clock = 2131034199,
                ic_disc_3 = 2131034200, ic_folder_open = 2131034201, ic_globe = 2131034202, ic_heart = 2131034203,
                ic_list_music = 2131034204, ic_maximize = 2131034205, ic_mic_2 = 2131034206, ic_minimize = 2131034207,
                ic_more_vertical = 2131034208, ic_music = 2131034209, ic_pause = 2131034210, ic_play = 2131034211,
                ic_plus = 2131034212, ic_refresh_cw = 2131034213, ic_repeat = 2131034214, ic_repeat_1 = 2131034215,
                ic_search = 2131034216, ic_settings = 2131034217, ic_shuffle = 2131034218, ic_skip_back = 2131034219,
                ic_skip_forward = 2131034220, ic_sliders_horizontal = 2131034221, ic_trash_2 = 2131034222,
                ic_video = 2131034223, ic_volume_2 = 2131034224, ic_x = 2131034225;
        private drawable(){}
    }
    public static final class style { public static int AppTheme = 2131492864; private style(){} }
}
