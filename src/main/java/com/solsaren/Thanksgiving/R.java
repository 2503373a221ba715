package com.solsaren.Thanksgiving;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;

        public static final int adUnitId = 2130771969;
    }

    public static final class layout
    {
        public static final int action_item = 2130903040;
        public static final int choose_contact = 2130903041;
        public static final int contact_row = 2130903042;
        public static final int grid_item = 2130903043;
        public static final int more_ring = 2130903044;
        public static final int more_ring_library = 2130903045;
        public static final int my_rings = 2130903046;
        public static final int my_rings_item = 2130903047;
        public static final int popup = 2130903048;
        public static final int rings_library = 2130903049;
        public static final int rings_library_item = 2130903050;
        public static final int splash = 2130903051;
    }

    public static final class id {
        public static final int BANNER = 2131099648;
        public static final int IAB_BANNER = 2131099650;
        public static final int IAB_LEADERBOARD = 2131099651;
        public static final int IAB_MRECT = 2131099649;
        public static final int arrow_down = 2131099686;
        public static final int arrow_up = 2131099685;
        public static final int btn_download = 2131099692;
        public static final int btn_more = 2131099674;
        public static final int btn_next = 2131099671;
        public static final int btn_next1 = 2131099691;
        public static final int btn_pause = 2131099682;
        public static final int btn_play = 2131099681;
        public static final int btn_prev = 2131099670;
        public static final int btn_prev1 = 2131099690;
        public static final int btn_search = 2131099675;
        public static final int btn_set = 2131099680;
        public static final int gridview = 2131099665;
        public static final int gridview_layout = 2131099663;
        public static final int gridview_layout_bot = 2131099666;
        public static final int gridview_layout_top = 2131099664;
        public static final int icon = 2131099652;
        public static final int iv = 2131099658;
        public static final int iv_ico = 2131099676;
        public static final int iv_title = 2131099668;
        public static final int layout_prevnext = 2131099669;
        public static final int layout_rl_main = 2131099667;
        public static final int lv_ring = 2131099672;
        public static final int lv_rings = 2131099688;
        public static final int mainLayout = 2131099661;
        public static final int mylibraryweb = 2131099662;
        public static final int relative_bottom = 2131099673;
        public static final int rl_bottom = 2131099689;
        public static final int rl_top = 2131099687;
        public static final int row_display_name = 2131099657;
        public static final int row_ringtone = 2131099655;
        public static final int row_starred = 2131099656;
        public static final int scroller = 2131099683;
        public static final int search_filter = 2131099654;
        public static final int splash_image = 2131099693;
        public static final int title = 2131099653;
        public static final int tracks = 2131099684;
        public static final int tv_num = 2131099660;
        public static final int tv_ring_length = 2131099678;
        public static final int tv_ring_size = 2131099679;
        public static final int tv_ring_title = 2131099677;
        public static final int tv_tile = 2131099659;
    }

    public static final class drawable {
        public static final int action_item_btn = 2130837504;
        public static final int action_item_selected = 2130837505;
        public static final int alarm = 2130837506;
        public static final int arrow_down = 2130837507;
        public static final int arrow_up = 2130837508;
        public static final int bg_down = 2130837509;
        public static final int bg_up = 2130837510;
        public static final int bottom_bk = 2130837511;
        public static final int bottom_s = 2130837512;
        public static final int common_btn = 2130837513;
        public static final int contact = 2130837514;
        public static final int delete = 2130837515;
        public static final int download = 2130837516;
        public static final int download_s = 2130837517;
        public static final int ic_menu_home = 2130837518;
        public static final int ic_menu_refresh = 2130837519;
        public static final int ic_spinner1 = 2130837520;
        public static final int ic_spinner2 = 2130837521;
        public static final int ic_spinner3 = 2130837522;
        public static final int ic_spinner4 = 2130837523;
        public static final int ic_spinner5 = 2130837524;
        public static final int icon = 2130837525;
        public static final int item_btn = 2130837526;
        public static final int line = 2130837527;
        public static final int list_icon = 2130837528;
        public static final int more = 2130837529;
        public static final int next = 2130837530;
        public static final int next_s = 2130837531;
        public static final int notification = 2130837532;
        public static final int pause = 2130837533;
        public static final int pause_s = 2130837534;
        public static final int play = 2130837535;
        public static final int play_s = 2130837536;
        public static final int prev = 2130837537;
        public static final int prev_s = 2130837538;
        public static final int ringtone = 2130837539;
        public static final int search = 2130837540;
        public static final int set_as = 2130837541;
        public static final int set_as_s = 2130837542;
        public static final int splash = 2130837543;
        public static final int title = 2130837544;
        public static final int xml_btn_download = 2130837545;
        public static final int xml_btn_next = 2130837546;
        public static final int xml_btn_pause = 2130837547;
        public static final int xml_btn_play = 2130837548;
        public static final int xml_btn_prev = 2130837549;
        public static final int xml_btn_setas = 2130837550;
    }

    public static final class string {
        public static final int alert_ok_button = 2131165189;
        public static final int alert_title_failure = 2131165188;
        public static final int app_name = 2131165185;
        public static final int btn_cancel = 2131165196;
        public static final int btn_more = 2131165186;
        public static final int btn_rate = 2131165224;
        public static final int btn_rate_quit = 2131165223;
        public static final int btn_search = 2131165187;
        public static final int btn_yes = 2131165195;
        public static final int choose_contact_title = 2131165204;
        public static final int hello = 2131165184;
        public static final int if_rate = 2131165225;
        public static final int mStreaming_message = 2131165217;
        public static final int mStreaming_title = 2131165216;
        public static final int menu_alarm = 2131165200;
        public static final int menu_contact_ring = 2131165202;
        public static final int menu_delete = 2131165203;
        public static final int menu_home = 2131165212;
        public static final int menu_notification = 2131165201;
        public static final int menu_refresh = 2131165211;
        public static final int menu_ringtone = 2131165199;
        public static final int more_ring = 2131165208;
        public static final int no_sdcard = 2131165191;
        public static final int sdcard_readonly = 2131165190;
        public static final int sdcard_shared = 2131165192;
        public static final int search_hint = 2131165218;
        public static final int search_root = 2131165209;
        public static final int stop = 2131165215;
        public static final int success_contact_ringtone = 2131165205;
        public static final int tip_download_end = 2131165213;
        public static final int title_download_end = 2131165214;
        public static final int txt_domain = 2131165210;
        public static final int txt_fileduration = 2131165198;
        public static final int txt_filesize = 2131165197;
        public static final int txt_loading = 2131165221;
        public static final int txt_no_wifi_connection = 2131165220;
        public static final int txt_quit_body = 2131165194;
        public static final int txt_quit_title = 2131165193;
        public static final int txt_rate = 2131165222;
        public static final int txt_wifi_none_title = 2131165219;
        public static final int url_ico = 2131165207;
        public static final int url_root = 2131165206;
    }

    public static final class anim
    {
        public static final int anim = 2130968576;
        public static final int disappear = 2130968577;
        public static final int grow_from_bottom = 2130968578;
        public static final int grow_from_bottomleft_to_topright = 2130968579;
        public static final int grow_from_bottomright_to_topleft = 2130968580;
        public static final int grow_from_top = 2130968581;
        public static final int grow_from_topleft_to_bottomright = 2130968582;
        public static final int grow_from_topright_to_bottomleft = 2130968583;
        public static final int pump_bottom = 2130968584;
        public static final int pump_top = 2130968585;
        public static final int shrink_from_bottom = 2130968586;
        public static final int shrink_from_bottomleft_to_topright = 2130968587;
        public static final int shrink_from_bottomright_to_topleft = 2130968588;
        public static final int shrink_from_top = 2130968589;
        public static final int shrink_from_topleft_to_bottomright = 2130968590;
        public static final int shrink_from_topright_to_bottomleft = 2130968591;
    }

    public static final class xml
    {
        public static final int searchable = 2131034112;
    }

    public static final class style
    {
        public static final int Animations = 2131230720;
        public static final int Animations_PopDownMenu = 2131230721;
        public static final int Animations_PopDownMenu_Center = 2131230722;
        public static final int Animations_PopDownMenu_Left = 2131230723;
        public static final int Animations_PopDownMenu_Reflect = 2131230725;
        public static final int Animations_PopDownMenu_Right = 2131230724;
        public static final int Animations_PopUpMenu = 2131230726;
        public static final int Animations_PopUpMenu_Center = 2131230727;
        public static final int Animations_PopUpMenu_Left = 2131230728;
        public static final int Animations_PopUpMenu_Reflect = 2131230730;
        public static final int Animations_PopUpMenu_Right = 2131230729;
    }

    public static final class styleable
    {
        public static final int com_google_ads_AdView_adSize = 0;
        public static final int com_google_ads_AdView_adUnitId = 1;
        public static final int[] com_google_ads_AdView = { 2130771968, 2130771969 };
    }
}
