package com.example.myapplication;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int green_500 = 0x7f05005e;
        public static int purple_200 = 0x7f0502f9;
        public static int purple_500 = 0x7f0502fa;
        public static int purple_700 = 0x7f0502fb;
        public static int teal_200 = 0x7f050308;
        public static int teal_700 = 0x7f050309;
        public static int white = 0x7f05030c;
        private color() {}
    }

    public static final class drawable {
        public static int ic_arrow_left = 0x7f070088;
        public static int ic_checkbox = 0x7f07008f;
        public static int ic_download = 0x7f070092;
        public static int ic_hamburger = 0x7f070093;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int logo_effect = 0x7f0700a0;
        public static int vendor_border = 0x7f0700ec;
        private drawable() {}
    }

    public static final class id {
        public static int action_download = 0x7f08003a;
        public static int arrow_close_drawer = 0x7f08004c;
        public static int backToTopButton = 0x7f080053;
        public static int btnBackToTopPromo = 0x7f08005b;
        public static int btnResetOrder = 0x7f08005c;
        public static int btnSaveOrder = 0x7f08005d;
        public static int catalogue_text_container = 0x7f080060;
        public static int catalogue_title = 0x7f080061;
        public static int catalogue_version = 0x7f080062;
        public static int column_count_spinner = 0x7f080073;
        public static int column_select_title = 0x7f080074;
        public static int deselect_all_button = 0x7f080088;
        public static int dialog_close = 0x7f08008f;
        public static int dialog_content = 0x7f080090;
        public static int dialog_id = 0x7f080091;
        public static int dialog_image = 0x7f080092;
        public static int dialog_name = 0x7f080093;
        public static int dialog_qr = 0x7f080094;
        public static int dialog_vendor = 0x7f080095;
        public static int downloadProgressBar = 0x7f08009c;
        public static int downloadProgressText = 0x7f08009d;
        public static int dragHandle = 0x7f0800a0;
        public static int drawer_layout = 0x7f0800a5;
        public static int drawer_layout_promotions = 0x7f0800a6;
        public static int fastScrollerCatalog = 0x7f0800b9;
        public static int fastScrollerPromo = 0x7f0800ba;
        public static int hamburger_menu = 0x7f0800d1;
        public static int imageView = 0x7f0800de;
        public static int nav_catalogue = 0x7f08012c;
        public static int nav_download = 0x7f08012d;
        public static int nav_download_images = 0x7f08012e;
        public static int nav_download_json = 0x7f08012f;
        public static int nav_in_update = 0x7f080130;
        public static int nav_promotions = 0x7f080131;
        public static int nav_promotions_bg = 0x7f080132;
        public static int nav_promotions_nestle = 0x7f080133;
        public static int nav_promotions_nestle_vtori = 0x7f080134;
        public static int nav_vendor_select = 0x7f080135;
        public static int progressBar = 0x7f080165;
        public static int promoImage = 0x7f080168;
        public static int promoProgressBar = 0x7f080169;
        public static int promoProgressText = 0x7f08016a;
        public static int promoRecyclerView = 0x7f08016b;
        public static int promoUrlText = 0x7f08016c;
        public static int recyclerVendorsOrder = 0x7f080170;
        public static int recyclerView = 0x7f080171;
        public static int searchBox = 0x7f080184;
        public static int select_all_button = 0x7f08018f;
        public static int stopButton = 0x7f0801b0;
        public static int textId = 0x7f0801c5;
        public static int textName = 0x7f0801c6;
        public static int textTitle = 0x7f0801ca;
        public static int textVendor = 0x7f0801cc;
        public static int textVendorOrder = 0x7f0801cd;
        public static int topDarkBar = 0x7f0801dd;
        public static int topPurpleBar = 0x7f0801df;
        public static int topWhiteContainer = 0x7f0801e0;
        public static int tvUpdateBanner = 0x7f0801ed;
        public static int vendorSpinner = 0x7f0801f3;
        public static int vendor_checkbox_container = 0x7f0801f4;
        public static int vendor_select_ok = 0x7f0801f5;
        public static int vendor_select_title = 0x7f0801f6;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_promotions = 0x7f0b001d;
        public static int dialog_image_qr = 0x7f0b002e;
        public static int dialog_vendor_order = 0x7f0b002f;
        public static int item_article = 0x7f0b0032;
        public static int item_back_to_top = 0x7f0b0033;
        public static int item_promo_image = 0x7f0b0034;
        public static int item_vendor_order = 0x7f0b0035;
        public static int nav_header_main = 0x7f0b0069;
        public static int vendor_select_dialog = 0x7f0b0074;
        private layout() {}
    }

    public static final class menu {
        public static int drawer_menu = 0x7f0d0000;
        public static int main_menu = 0x7f0d0001;
        public static int promotions_menu = 0x7f0d0002;
        private menu() {}
    }

    public static final class mipmap {
        public static int catalog_icon = 0x7f0e0000;
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int back_to_top = 0x7f11001f;
        public static int catalogue = 0x7f11002d;
        public static int close_drawer = 0x7f110032;
        public static int code_label = 0x7f110033;
        public static int download_progress = 0x7f110035;
        public static int image_open_error = 0x7f11003d;
        public static int navigation_drawer_close = 0x7f1100ac;
        public static int navigation_drawer_open = 0x7f1100ad;
        public static int promotions = 0x7f1100b3;
        public static int promotions_nestle = 0x7f1100b4;
        public static int promotions_nestle_vtori = 0x7f1100b5;
        public static int search_hint = 0x7f1100b6;
        public static int stop_download = 0x7f1100be;
        public static int version = 0x7f1100bf;
        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 0x7f120274;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        private xml() {}
    }
}
