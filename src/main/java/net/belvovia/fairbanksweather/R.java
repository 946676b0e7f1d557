package net.belvovia.fairbanksweather;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int widget_desc = 2131755175;
        public static int widget_desc_thin = 2131755176;
        public static int widget_label = 2131755177;
        public static int widget_label_large = 2131755178;
        public static int widget_label_medium = 2131755179;
        public static int widget_label_small = 2131755180;
        public static int widget_label_thin = 2131755181;
    }
    public static final class menu {
        private menu() {}
        public static int main = 2131558400;
    }
    public static final class id {
        private id() {}
        public static int action_about = 2131230768;
        public static int action_refresh = 2131230785;
        public static int action_settings = 2131230786;
        public static int action_stations = 2131230787;
        public static int alert_banner = 2131230793;
        public static int alert_details = 2131230794;
        public static int aurora_chance = 2131230803;
        public static int aurora_outlook = 2131230804;
        public static int aurora_p1 = 2131230805;
        public static int aurora_p2 = 2131230806;
        public static int aurora_p3 = 2131230807;
        public static int aurora_p4 = 2131230808;
        public static int aurora_p5 = 2131230809;
        public static int aurora_periods = 2131230810;
        public static int aurora_row = 2131230811;
        public static int btn_refresh = 2131230823;
        public static int cam_full = 2131230825;
        public static int cur_coldest = 2131230853;
        public static int cur_cond = 2131230854;
        public static int cur_hilo = 2131230855;
        public static int cur_icon = 2131230856;
        public static int cur_place = 2131230857;
        public static int cur_sub = 2131230858;
        public static int cur_temp = 2131230859;
        public static int cur_updated = 2131230860;
        public static int h1 = 2131230928;
        public static int h1_i = 2131230929;
        public static int h1_p = 2131230930;
        public static int h1_snow = 2131230931;
        public static int h1_t = 2131230932;
        public static int h1_v = 2131230933;
        public static int h2 = 2131230934;
        public static int h2_i = 2131230935;
        public static int h2_p = 2131230936;
        public static int h2_snow = 2131230937;
        public static int h2_t = 2131230938;
        public static int h2_v = 2131230939;
        public static int h3 = 2131230940;
        public static int h3_i = 2131230941;
        public static int h3_p = 2131230942;
        public static int h3_snow = 2131230943;
        public static int h3_t = 2131230944;
        public static int h3_v = 2131230945;
        public static int h4 = 2131230946;
        public static int h4_i = 2131230947;
        public static int h4_p = 2131230948;
        public static int h4_snow = 2131230949;
        public static int h4_t = 2131230950;
        public static int h4_v = 2131230951;
        public static int h5 = 2131230952;
        public static int h5_i = 2131230953;
        public static int h5_p = 2131230954;
        public static int h5_snow = 2131230955;
        public static int h5_t = 2131230956;
        public static int h5_v = 2131230957;
        public static int h6 = 2131230958;
        public static int h6_i = 2131230959;
        public static int h6_p = 2131230960;
        public static int h6_snow = 2131230961;
        public static int h6_t = 2131230962;
        public static int h6_v = 2131230963;
        public static int hours = 2131230970;
        public static int kp_dial = 2131230985;
        public static int root = 2131231113;
        public static int wx_bg = 2131231237;
    }
    public static final class drawable {
        private drawable() {}
        public static int alert_banner_bg = 2131165303;
        public static int alert_banner_bg_severe = 2131165304;
        public static int aurora_bar = 2131165305;
        public static int chip_snow = 2131165316;
        public static int hour_tile = 2131165322;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_refresh = 2131165342;
        public static int kp_dial = 2131165345;
        public static int now_bg = 2131165418;
        public static int widget_bg = 2131165422;
        public static int widget_bg_light = 2131165423;
        public static int widget_preview = 2131165424;
        public static int widget_preview_large = 2131165425;
        public static int widget_preview_medium = 2131165426;
        public static int widget_preview_small = 2131165427;
        public static int widget_preview_thin = 2131165428;
        public static int wx_bg_aurora = 2131165429;
        public static int wx_bg_aurora_fair = 2131165430;
        public static int wx_bg_aurora_good = 2131165431;
        public static int wx_bg_aurora_great = 2131165432;
        public static int wx_bg_clear_day = 2131165433;
        public static int wx_bg_clear_night = 2131165434;
        public static int wx_bg_cloudy = 2131165435;
        public static int wx_bg_cloudy_night = 2131165436;
        public static int wx_bg_snow = 2131165437;
        public static int wx_day_bkn = 2131165438;
        public static int wx_day_blizzard = 2131165439;
        public static int wx_day_few = 2131165440;
        public static int wx_day_fog = 2131165441;
        public static int wx_day_fzra = 2131165442;
        public static int wx_day_hi_shwrs = 2131165443;
        public static int wx_day_ovc = 2131165444;
        public static int wx_day_rain = 2131165445;
        public static int wx_day_rain_fzra = 2131165446;
        public static int wx_day_rain_showers = 2131165447;
        public static int wx_day_rain_sleet = 2131165448;
        public static int wx_day_rain_snow = 2131165449;
        public static int wx_day_sct = 2131165450;
        public static int wx_day_skc = 2131165451;
        public static int wx_day_sleet = 2131165452;
        public static int wx_day_snow = 2131165453;
        public static int wx_day_snow_fzra = 2131165454;
        public static int wx_day_snow_sleet = 2131165455;
        public static int wx_day_tsra = 2131165456;
        public static int wx_day_tsra_hi = 2131165457;
        public static int wx_day_tsra_sct = 2131165458;
        public static int wx_default = 2131165459;
        public static int wx_night_bkn = 2131165460;
        public static int wx_night_blizzard = 2131165461;
        public static int wx_night_few = 2131165462;
        public static int wx_night_fog = 2131165463;
        public static int wx_night_fzra = 2131165464;
        public static int wx_night_hi_shwrs = 2131165465;
        public static int wx_night_ovc = 2131165466;
        public static int wx_night_rain = 2131165467;
        public static int wx_night_rain_fzra = 2131165468;
        public static int wx_night_rain_showers = 2131165469;
        public static int wx_night_rain_sleet = 2131165470;
        public static int wx_night_rain_snow = 2131165471;
        public static int wx_night_sct = 2131165472;
        public static int wx_night_skc = 2131165473;
        public static int wx_night_sleet = 2131165474;
        public static int wx_night_snow = 2131165475;
        public static int wx_night_snow_fzra = 2131165476;
        public static int wx_night_snow_sleet = 2131165477;
        public static int wx_night_tsra = 2131165478;
        public static int wx_night_tsra_hi = 2131165479;
        public static int wx_night_tsra_sct = 2131165480;
    }
    public static final class color {
        private color() {}
        public static int ic_bg = 2131034207;
        public static int muted = 2131034862;
        public static int night = 2131034863;
        public static int pop = 2131034866;
        public static int temp_cold = 2131034887;
        public static int text = 2131034888;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int widget_info = 2131951617;
        public static int widget_info_large = 2131951618;
        public static int widget_info_medium = 2131951619;
        public static int widget_info_small = 2131951620;
        public static int widget_info_thin = 2131951621;
    }
    public static final class layout {
        private layout() {}
        public static int widget_fallback = 2131427435;
        public static int widget_large = 2131427436;
        public static int widget_medium = 2131427437;
        public static int widget_small = 2131427438;
        public static int widget_thin = 2131427439;
    }
}
