package com.tordetro.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int assets_icons_bleuplein_content_edit_34212 = 2131230839;
        public static int assets_icons_chat = 2131230840;
        public static int assets_icons_menu3d_live = 2131230841;
        public static int assets_icons_menu3d_menutoggle = 2131230842;
        public static int assets_icons_menu3d_setting = 2131230843;
        public static int assets_icons_menu3d_shop = 2131230844;
        public static int assets_icons_menu3d_wallet = 2131230845;
        public static int assets_icons_menu3d_zilive = 2131230846;
        public static int assets_icons_more = 2131230847;
        public static int assets_icons_profile = 2131230848;
        public static int assets_icons_shop = 2131230849;
        public static int assets_icons_zicoin = 2131230850;
        public static int assets_images_avatar_default_avatar = 2131230851;
        public static int assets_images_avatar_group_default = 2131230852;
        public static int assets_images_back_colibri = 2131230853;
        public static int assets_images_back_logologin = 2131230854;
        public static int assets_images_chat_group_default = 2131230855;
        public static int assets_images_profilephoto_p1 = 2131230856;
        public static int assets_marketbutton_background = 2131230857;
        public static int assets_marketbutton_marche = 2131230858;
        public static int assets_marketbutton_mask = 2131230859;
        public static int assets_themes_clair_backgrounds_appbg = 2131230860;
        public static int assets_themes_clair_backgrounds_authbg = 2131230861;
        public static int assets_themes_clair_backgrounds_authform = 2131230862;
        public static int assets_themes_clair_icons_btnvide = 2131230863;
        public static int assets_themes_clair_icons_zsolo = 2131230864;
        public static int assets_themes_clair_logo_logozichat = 2131230865;
        public static int assets_themes_sombre_backgrounds_appbg = 2131230866;
        public static int assets_themes_sombre_backgrounds_authbg = 2131230867;
        public static int assets_themes_sombre_backgrounds_authform = 2131230868;
        public static int assets_themes_sombre_icons_btnvide = 2131230869;
        public static int assets_themes_sombre_logo_logozichat = 2131230870;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231155;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231156;
        public static int rn_edit_text_material = 2131231174;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427399;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_sounds_ringtone_1 = 2131820546;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int default_web_client_id = 2131886177;
        public static int gcm_defaultSenderId = 2131886269;
        public static int google_api_key = 2131886273;
        public static int google_app_id = 2131886274;
        public static int google_crash_reporting_api_key = 2131886275;
        public static int google_storage_bucket = 2131886276;
        public static int project_id = 2131886406;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082692;

        private xml() {
        }
    }
}
