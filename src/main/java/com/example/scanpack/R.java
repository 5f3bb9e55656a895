package com.example.scanpack;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bottom_nav_color = 2131034145;

        private color() {
        }
    }

    public static final class drawable {
        public static int capture_button_bg = 2131165313;
        public static int edit_text_background = 2131165338;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int ic_nav_records = 2131165360;
        public static int ic_nav_scan = 2131165361;
        public static int ic_nav_settings = 2131165362;
        public static int mode_tab_selected = 2131165386;
        public static int mode_tab_unselected = 2131165387;
        public static int scan_frame_border = 2131165439;
        public static int status_background = 2131165440;
        public static int title_background = 2131165442;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomNav = 2131230809;
        public static int buttonBack = 2131230811;
        public static int buttonCapture = 2131230812;
        public static int buttonClose = 2131230813;
        public static int buttonDelete = 2131230814;
        public static int buttonDone = 2131230815;
        public static int buttonDrag = 2131230816;
        public static int buttonFlash = 2131230817;
        public static int buttonSave = 2131230819;
        public static int buttonSaveSettings = 2131230820;
        public static int buttonScan = 2131230821;
        public static int buttonSettings = 2131230822;
        public static int buttonTestConnection = 2131230823;
        public static int buttonViewLog = 2131230824;
        public static int customerCard = 2131230855;
        public static int editCustomer = 2131230887;
        public static int editNote = 2131230888;
        public static int editProduct = 2131230889;
        public static int editServerUrl = 2131230890;
        public static int editWaybill = 2131230891;
        public static int emptyState = 2131230896;
        public static int fabSync = 2131230904;
        public static int imageThumb = 2131230944;
        public static int modeExpress = 2131230993;
        public static int modeOffline = 2131230994;
        public static int modeToggle = 2131230995;
        public static int nav_records = 2131231027;
        public static int nav_scan = 2131231028;
        public static int nav_settings = 2131231029;
        public static int photoCounter = 2131231074;
        public static int photoRecycler = 2131231075;
        public static int previewView = 2131231081;
        public static int recordsRecycler = 2131231086;
        public static int switchCloudStorage = 2131231151;
        public static int textConnectionStatus = 2131231168;
        public static int textDeviceId = 2131231169;
        public static int textInfo = 2131231171;
        public static int textPhotoCount = 2131231172;
        public static int textScanHint = 2131231173;
        public static int textStatus = 2131231177;
        public static int textSyncStatus = 2131231178;
        public static int textTimestamp = 2131231179;
        public static int textWaybill = 2131231181;
        public static int thumbnailScroll = 2131231191;
        public static int thumbnailStrip = 2131231192;
        public static int uploadProgressBar = 2131231213;
        public static int uploadProgressLayout = 2131231214;
        public static int uploadProgressText = 2131231215;
        public static int waybillCard = 2131231224;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_camera_capture = 2131427356;
        public static int activity_camera_scan = 2131427357;
        public static int activity_local_records = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_settings = 2131427360;
        public static int item_gallery_image = 2131427379;
        public static int item_local_record = 2131427380;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int all_synced = 2131755035;
        public static int app_name = 2131755037;
        public static int app_title = 2131755038;
        public static int button_capture = 2131755046;
        public static int button_save = 2131755047;
        public static int button_scan = 2131755048;
        public static int cloud_storage_desc = 2131755060;
        public static int cloud_storage_label = 2131755061;
        public static int customer_required = 2131755080;
        public static int hint_customer = 2131755087;
        public static int label_customer = 2131755090;
        public static int label_note = 2131755091;
        public static int label_product = 2131755092;
        public static int label_waybill = 2131755093;
        public static int mode_express = 2131755132;
        public static int mode_offline = 2131755133;
        public static int nav_records = 2131755196;
        public static int nav_scan = 2131755197;
        public static int nav_settings = 2131755198;
        public static int no_records = 2131755199;
        public static int no_records_hint = 2131755200;
        public static int photo_count = 2131755206;
        public static int photo_deleted = 2131755207;
        public static int scan_failed = 2131755208;
        public static int scan_success = 2131755209;
        public static int settings = 2131755214;
        public static int status_ready = 2131755218;
        public static int sync_all = 2131755219;
        public static int sync_complete = 2131755220;
        public static int sync_failed = 2131755221;
        public static int sync_pending = 2131755222;
        public static int sync_progress = 2131755223;
        public static int sync_synced = 2131755224;
        public static int syncing = 2131755225;
        public static int upload_complete = 2131755226;
        public static int uploading_photo = 2131755227;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScanPack = 2131821169;

        private style() {
        }
    }
}
