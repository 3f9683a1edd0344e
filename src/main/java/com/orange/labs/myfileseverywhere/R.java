package com.orange.labs.myfileseverywhere;

public final class R {
    public static final class array {
        public static final int DocumentExtensions=0x7f070002;
        public static final int ImageExtensions=0x7f070000;
        public static final int MusicExtensions=0x7f070003;
        public static final int VideoExtensions=0x7f070004;
        public static final int cloudnames=0x7f070001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050003;
        public static final int blue=0x7f050001;
        public static final int gray=0x7f050004;
        public static final int green=0x7f050000;
        public static final int orange_credit=0x7f050005;
        public static final int white=0x7f050002;
    }
    public static final class drawable {
        public static final int audio=0x7f020000;
        public static final int audio_folder=0x7f020001;
        public static final int barcode=0x7f020002;
        public static final int cloudcomputing=0x7f020003;
        public static final int delete=0x7f020004;
        public static final int doc_file=0x7f020005;
        public static final int document_folder=0x7f020006;
        public static final int dropbox_logo=0x7f020007;
        public static final int exit=0x7f020008;
        public static final int facebook=0x7f020009;
        public static final int facebook_icon=0x7f02000a;
        public static final int flickr_128=0x7f02000b;
        public static final int folder=0x7f02000c;
        public static final int hosting=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int image_folder=0x7f02000f;
        public static final int listview_selector=0x7f020010;
        public static final int midicon=0x7f020011;
        public static final int mp3icon=0x7f020012;
        public static final int oggicon=0x7f020013;
        public static final int pdf=0x7f020014;
        public static final int picasa=0x7f020015;
        public static final int reload=0x7f020016;
        public static final int save=0x7f020017;
        public static final int scanner=0x7f020018;
        public static final int server=0x7f020019;
        public static final int sharing=0x7f02001a;
        public static final int splashbackground=0x7f02001b;
        public static final int sugarsync=0x7f02001c;
        public static final int text=0x7f02001d;
        public static final int video=0x7f02001e;
        public static final int video_folder=0x7f02001f;
        public static final int wavicon=0x7f020020;
    }
    public static final class id {
        public static final int cancel_button=0x7f09000e;
        public static final int checkBox1=0x7f090012;
        public static final int cloud=0x7f09003d;
        public static final int cloud_image=0x7f090000;
        public static final int cloud_logo=0x7f090030;
        public static final int cloud_password=0x7f090034;
        public static final int cloud_text=0x7f090001;
        public static final int cloudpasswordedittext=0x7f090035;
        public static final int cloudusernameautocomplete=0x7f090032;
        public static final int contact=0x7f090013;
        public static final int deleteimage=0x7f09003a;
        public static final int devicename=0x7f090007;
        public static final int document=0x7f09001f;
        public static final int document_progressbar=0x7f090008;
        public static final int documents=0x7f090020;
        public static final int emailaddress=0x7f090014;
        public static final int exit=0x7f09003b;
        public static final int filename=0x7f090004;
        public static final int filesize=0x7f090005;
        public static final int folderimage=0x7f090010;
        public static final int folderlist=0x7f09000b;
        public static final int foldername=0x7f090011;
        public static final int generate=0x7f09003e;
        public static final int gridview=0x7f09002e;
        public static final int help=0x7f090041;
        public static final int id_logout_button=0x7f090038;
        public static final int image=0x7f09001d;
        public static final int imageView1=0x7f09002a;
        public static final int instructions_menu=0x7f090043;
        public static final int large_photo=0x7f09002c;
        public static final int lastmodified=0x7f090006;
        public static final int legalheader=0x7f090016;
        public static final int legalnotice=0x7f090015;
        public static final int linearLayout1=0x7f09000c;
        public static final int linearLayout2=0x7f090003;
        public static final int linearLayout5=0x7f090022;
        public static final int linearLayoutpassword=0x7f090033;
        public static final int linearLayoutusername=0x7f090031;
        public static final int localip=0x7f090027;
        public static final int login=0x7f090037;
        public static final int more=0x7f090040;
        public static final int music=0x7f090025;
        public static final int musics=0x7f090026;
        public static final int nofile=0x7f090009;
        public static final int nofolder=0x7f09000f;
        public static final int noinstructions=0x7f09001a;
        public static final int nophoto=0x7f09002f;
        public static final int ok_button=0x7f09000d;
        public static final int ok_instructons=0x7f09001c;
        public static final int photo_gallery=0x7f09002b;
        public static final int photo_progressbar=0x7f09002d;
        public static final int photos=0x7f09001e;
        public static final int qa=0x7f090018;
        public static final int qaheader=0x7f090017;
        public static final int refresh=0x7f09003c;
        public static final int rememberusernamepass=0x7f090036;
        public static final int row_icon=0x7f090002;
        public static final int scan=0x7f09003f;
        public static final int scrollView1=0x7f090019;
        public static final int serveripenter=0x7f090028;
        public static final int settings=0x7f090042;
        public static final int sharing=0x7f090039;
        public static final int submit=0x7f090029;
        public static final int textView1=0x7f09000a;
        public static final int textView2=0x7f09001b;
        public static final int textView3=0x7f090021;
        public static final int video=0x7f090023;
        public static final int videos=0x7f090024;
    }
    public static final class layout {
        public static final int cloud_accounts=0x7f030000;
        public static final int cloud_row=0x7f030001;
        public static final int docrow=0x7f030002;
        public static final int duplicate=0x7f030003;
        public static final int filebrowser=0x7f030004;
        public static final int folder_row=0x7f030005;
        public static final int help_dialog=0x7f030006;
        public static final int instruction=0x7f030007;
        public static final int main=0x7f030008;
        public static final int mainsettings=0x7f030009;
        public static final int photo_fullscreen=0x7f03000a;
        public static final int photo_layout=0x7f03000b;
        public static final int photo_layout_gallery=0x7f03000c;
        public static final int photo_layout_gridview=0x7f03000d;
        public static final int row=0x7f03000e;
        public static final int splash=0x7f03000f;
        public static final int username_password=0x7f030010;
    }
    public static final class menu {
        public static final int fullscreen_image_options_menu=0x7f080000;
        public static final int main_options_menu=0x7f080001;
        public static final int photo_options_menu=0x7f080002;
    }
    public static final class raw {
        public static final int serverstarter=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cancel_button=0x7f060012;
        public static final int cancelbutton=0x7f060003;
        public static final int do_not_instructions_string=0x7f06001b;
        public static final int documents=0x7f060007;
        public static final int emailaddresstext=0x7f06000e;
        public static final int enjoy_string=0x7f060018;
        public static final int exit_string=0x7f06001c;
        public static final int facebook_url_albums=0x7f06000f;
        public static final int facebook_url_photos=0x7f060010;
        public static final int instructions=0x7f060013;
        public static final int keeplogin=0x7f06000b;
        public static final int legal_notice_xlarge=0x7f060015;
        public static final int legal_notice_xlarge_header=0x7f060016;
        public static final int legalnotice=0x7f06000d;
        public static final int localip=0x7f06000c;
        public static final int main_no_items=0x7f060008;
        public static final int musics=0x7f060004;
        public static final int no_thanks_string=0x7f06001a;
        public static final int ok_button=0x7f060011;
        public static final int password=0x7f060009;
        public static final int pictures=0x7f060005;
        public static final int qa_xlarge=0x7f060014;
        public static final int rate_string=0x7f060017;
        public static final int ready_photo=0x7f060001;
        public static final int reminde_later=0x7f060019;
        public static final int savebutton=0x7f060002;
        public static final int username=0x7f06000a;
        public static final int video=0x7f060006;
        public static final int wait_title_string=0x7f06001d;
        public static final int wt_dc_charge_threshold_minimum=0x7f06001e;
        public static final int wt_dc_dcsid=0x7f06001f;
        public static final int wt_dc_dcsverbose=0x7f060020;
        public static final int wt_dc_debug=0x7f060021;
        public static final int wt_dc_enabled=0x7f060022;
        public static final int wt_dc_event_retry_maximum=0x7f060023;
        public static final int wt_dc_event_table_size_maximum=0x7f060024;
        public static final int wt_dc_id_method=0x7f060025;
        public static final int wt_dc_internet_check_url=0x7f06002c;
        public static final int wt_dc_location_enabled=0x7f060026;
        public static final int wt_dc_location_method=0x7f060027;
        public static final int wt_dc_session_maximum=0x7f060028;
        public static final int wt_dc_session_timeout=0x7f060029;
        public static final int wt_dc_timezone=0x7f06002a;
        public static final int wt_dc_url=0x7f06002b;
        public static final int wt_dc_use_uncaught_exception_handler=0x7f06002d;
        public static final int wt_dc_version=0x7f06002e;
    }
    public static final class styleable {
        public static final int[] Gallery1={
            0x0101004c
        };
        public static final int Gallery1_android_galleryItemBackground=0;
    }
}
