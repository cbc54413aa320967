package com.solmenex;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int progressbar_spin=0x7f040000;
        public static final int push_up_in=0x7f040001;
        public static final int solmenex_fade_in_anim=0x7f040002;
        public static final int solmenex_fade_out_anim=0x7f040003;
        public static final int solmenex_pop_to_left_top=0x7f040004;
    }
    public static final class array {
        public static final int keepwords=0x7f090000;
    }
    public static final class attr {
        public static final int allowSingleTap=0x7f01000c;
        public static final int animateOnClick=0x7f01000d;
        public static final int bottomOffset=0x7f01000a;
        public static final int content=0x7f010009;
        public static final int handle=0x7f010008;
        public static final int topOffset=0x7f01000b;
        public static final int solmenex_animationDuration=0x7f010002;
        public static final int solmenex_customAbsSpinnerStyle=0x7f010007;
        public static final int solmenex_dividerWidth=0x7f010000;
        public static final int solmenex_ecoGalleryStyle=0x7f010005;
        public static final int solmenex_entries=0x7f010006;
        public static final int solmenex_gravity=0x7f010001;
        public static final int solmenex_spacing=0x7f010004;
        public static final int solmenex_unselectedAlpha=0x7f010003;
    }
    public static final class color {
        public static final int black=0x7f050006;
        public static final int gl_background=0x7f050000;
        public static final int lightgrey=0x7f050004;
        public static final int qqblue=0x7f050002;
        public static final int transparent=0x7f050003;
        public static final int white=0x7f050005;
        public static final int window_bg=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int bottom_bg=0x7f020001;
        public static final int btn_bg_green=0x7f020002;
        public static final int btn_bg_green_clicked=0x7f020003;
        public static final int btn_bg_green_normal=0x7f020004;
        public static final int btn_bg_top_left=0x7f020005;
        public static final int btn_bg_top_left_clicked=0x7f020006;
        public static final int btn_bg_top_left_normal=0x7f020007;
        public static final int confirm_button=0x7f020008;
        public static final int dotted=0x7f020009;
        public static final int gl_btn_gray=0x7f02000a;
        public static final int gl_btn_gray_click=0x7f02000b;
        public static final int gl_btn_gray_normal=0x7f02000c;
        public static final int gl_btn_green=0x7f02000d;
        public static final int gl_btn_green_click=0x7f02000e;
        public static final int gl_btn_green_normal=0x7f02000f;
        public static final int gl_button_gray_click=0x7f020010;
        public static final int gl_button_gray_normal=0x7f020011;
        public static final int gl_button_green_click=0x7f020012;
        public static final int gl_button_green_normal=0x7f020013;
        public static final int gl_indicator_autocrop=0x7f020014;
        public static final int gl_indicator_autocrop2=0x7f020015;
        public static final int gl_rotate_left=0x7f020016;
        public static final int gl_rotate_left_click=0x7f020017;
        public static final int gl_rotate_left_normal=0x7f020018;
        public static final int gl_rotate_right=0x7f020019;
        public static final int gl_rotate_right_click=0x7f02001a;
        public static final int gl_rotate_right_normal=0x7f02001b;
        public static final int icon_download=0x7f02001f;
        public static final int icon_fallback_clicked=0x7f020020;
        public static final int icon_fallback_normal=0x7f020021;
        public static final int icon_forward_clicked=0x7f020022;
        public static final int icon_forward_normal=0x7f020023;
        public static final int icon_refresh_clicked=0x7f020026;
        public static final int icon_refresh_normal=0x7f020027;
        public static final int list_selector_background=0x7f02002f;
        public static final int list_selector_background_even=0x7f020030;
        public static final int list_selector_background_pressed=0x7f020031;
        public static final int progress_indeterminate_horizontal_holo=0x7f020038;
        public static final int progressbar_indeterminate_holo1=0x7f02003a;
        public static final int progressbar_indeterminate_holo2=0x7f02003b;
        public static final int progressbar_indeterminate_holo3=0x7f02003c;
        public static final int progressbar_indeterminate_holo4=0x7f02003d;
        public static final int progressbar_indeterminate_holo5=0x7f02003e;
        public static final int progressbar_indeterminate_holo6=0x7f02003f;
        public static final int progressbar_indeterminate_holo7=0x7f020040;
        public static final int progressbar_indeterminate_holo8=0x7f020041;
        public static final int select_item_background=0x7f020042;
        public static final int shadow=0x7f020043;
        public static final int shop_fallback=0x7f020056;
        public static final int shop_forward=0x7f020057;
        public static final int shop_refresh=0x7f020058;
        public static final int spinner_holo=0x7f020059;
        public static final int ssdk_auth_title_back=0x7f02005a;
        public static final int ssdk_back_arr=0x7f02005b;
        public static final int ssdk_logo=0x7f02005c;
        public static final int ssdk_title_div=0x7f02005d;
        public static final int brimelio_selected_icon_normal=0x7f02007f;
        public static final int brimelio_selected_icon_selected=0x7f020080;
        public static final int brimelio_video_play_pause=0x7f020081;
        public static final int brimelio_video_play_play=0x7f020082;
        public static final int solmenex_add_photo_button=0x7f020083;
        public static final int solmenex_addphoto_up=0x7f020084;
        public static final int solmenex_avatar_default=0x7f020085;
        public static final int solmenex_background_with_corner_white=0x7f020086;
        public static final int solmenex_bottom_button_background_black=0x7f020087;
        public static final int solmenex_bottom_button_background_green=0x7f020088;
        public static final int solmenex_bottom_button_background_red=0x7f020089;
        public static final int solmenex_build_movie_icon=0x7f02008a;
        public static final int solmenex_build_valbum_icon=0x7f02008b;
        public static final int solmenex_button3=0x7f02008c;
        public static final int solmenex_button_background_black=0x7f02008d;
        public static final int solmenex_button_background_green=0x7f02008e;
        public static final int solmenex_button_background_red_with_corner=0x7f02008f;
        public static final int solmenex_button_with_corner_background_green=0x7f020090;
        public static final int solmenex_camera=0x7f020091;
        public static final int solmenex_camera_button=0x7f020092;
        public static final int solmenex_clear_icon=0x7f020093;
        public static final int solmenex_close_button=0x7f020094;
        public static final int solmenex_close_icon=0x7f020095;
        public static final int solmenex_cloud=0x7f020096;
        public static final int solmenex_commit_bg=0x7f020097;
        public static final int solmenex_confirm_button=0x7f020098;
        public static final int solmenex_contact_icon=0x7f020099;
        public static final int solmenex_correct_icon=0x7f02009a;
        public static final int solmenex_delete_photo_button=0x7f02009b;
        public static final int solmenex_download_icon=0x7f02009c;
        public static final int solmenex_edit_background_white=0x7f02009d;
        public static final int solmenex_email_icon=0x7f02009e;
        public static final int solmenex_goback_background=0x7f02009f;
        public static final int solmenex_goback_icon=0x7f0200a0;
        public static final int solmenex_hint_icon=0x7f0200a1;
        public static final int solmenex_horizontal_divider=0x7f0200a2;
        public static final int solmenex_icon_right_gray=0x7f0200a3;
        public static final int solmenex_icon_right_red=0x7f0200a4;
        public static final int solmenex_launcher=0x7f0200a5;
        public static final int solmenex_music_layout_title_background=0x7f0200a6;
        public static final int solmenex_music_pause_green=0x7f0200a7;
        public static final int solmenex_music_play=0x7f0200a8;
        public static final int solmenex_next_icon=0x7f0200a9;
        public static final int solmenex_others_icon=0x7f0200aa;
        public static final int solmenex_paint_icon=0x7f0200ab;
        public static final int solmenex_photo_selected=0x7f0200ac;
        public static final int solmenex_photo_selected_red=0x7f0200ad;
        public static final int solmenex_photo_unselected_white=0x7f0200ae;
        public static final int solmenex_popup_bg=0x7f0200af;
        public static final int solmenex_previous_icon=0x7f0200b0;
        public static final int solmenex_qq_icon=0x7f0200b1;
        public static final int solmenex_qrcode_icon=0x7f0200b2;
        public static final int solmenex_rating_bg=0x7f0200b3;
        public static final int solmenex_room_rating_bar=0x7f0200b4;
        public static final int solmenex_room_select=0x7f0200b5;
        public static final int solmenex_room_unselect=0x7f0200b6;
        public static final int solmenex_search_edit_background=0x7f0200b7;
        public static final int solmenex_search_icon=0x7f0200b8;
        public static final int solmenex_select_photo_button=0x7f0200b9;
        public static final int solmenex_shadow=0x7f0200ba;
        public static final int solmenex_shap_bg=0x7f0200bb;
        public static final int solmenex_shap_bg_no_border=0x7f0200bc;
        public static final int solmenex_share_and_send_icon=0x7f0200bd;
        public static final int solmenex_share_download_icon=0x7f0200be;
        public static final int solmenex_share_facebook_icon=0x7f0200bf;
        public static final int solmenex_share_icon=0x7f0200c0;
        public static final int solmenex_share_icon_background=0x7f0200c1;
        public static final int solmenex_share_qzone_icon=0x7f0200c2;
        public static final int solmenex_share_wchat_friends_icon=0x7f0200c3;
        public static final int solmenex_sina_icon=0x7f0200c4;
        public static final int solmenex_sms_icon=0x7f0200c5;
        public static final int solmenex_split=0x7f0200c6;
        public static final int solmenex_title=0x7f0200c7;
        public static final int solmenex_top_left_button_background=0x7f0200c8;
        public static final int solmenex_toplayout_background_black=0x7f0200c9;
        public static final int solmenex_uploading_icon=0x7f0200ca;
        public static final int solmenex_weixin_green_icon=0x7f0200cb;
        public static final int solmenex_weixin_icon=0x7f0200cc;
        public static final int solmenex_solmenex_tips_image=0x7f0200cd;
    }
    public static final class id {
        public static final int action_bar=0x7f0800bf;
        public static final int action_settings=0x7f0800c3;
        public static final int avatar=0x7f080068;
        public static final int avatar_layout=0x7f08008c;
        public static final int background_text=0x7f080074;
        public static final int body=0x7f08001b;
        public static final int bottom_layout=0x7f080031;
        public static final int bottom_menu_layout=0x7f08005c;
        public static final int btn_cancel=0x7f0800a6;
        public static final int btn_send=0x7f0800a7;
        public static final int btn_submit=0x7f080086;
        public static final int build_tip_textview=0x7f080088;
        public static final int build_type_tips=0x7f08008e;
        public static final int category=0x7f080095;
        public static final int clear=0x7f08006c;
        public static final int clipview=0x7f080063;
        public static final int complete_textview=0x7f080077;
        public static final int contact_check=0x7f080096;
        public static final int contact_listview=0x7f08006e;
        public static final int content_layout=0x7f08003a;
        public static final int cover=0x7f08000f;
        public static final int custom_avatar=0x7f0800a1;
        public static final int custom_name=0x7f0800a2;
        public static final int cut_cover_imageview=0x7f080062;
        public static final int cut_cover_layout=0x7f080061;
        public static final int delete_photo_button=0x7f0800c1;
        public static final int desc=0x7f08006b;
        public static final int download=0x7f0800b4;
        public static final int download_app=0x7f0800b2;
        public static final int editText=0x7f0800a8;
        public static final int facebook=0x7f0800b7;
        public static final int fallback=0x7f08009d;
        public static final int feedback_content=0x7f080082;
        public static final int feedback_mail=0x7f080085;
        public static final int feedback_phone=0x7f080084;
        public static final int feedback_tips=0x7f08007f;
        public static final int feedback_tips_layout=0x7f08007e;
        public static final int forward=0x7f08009e;
        public static final int g_one=0x7f080098;
        public static final int gallery_dotted=0x7f08000a;
        public static final int galleryframe=0x7f08005b;
        public static final int goback=0x7f080016;
        public static final int grid_empty_layout=0x7f0800b8;
        public static final int gridview=0x7f080003;
        public static final int horizontal_progressbar=0x7f080094;
        public static final int imageView=0x7f0800a4;
        public static final int imageView2=0x7f08009b;
        public static final int imageView_ItemImage=0x7f080099;
        public static final int img1=0x7f08001d;
        public static final int img2=0x7f080021;
        public static final int img3=0x7f080025;
        public static final int img4=0x7f080029;
        public static final int info_layout=0x7f08006f;
        public static final int large_photo_parent=0x7f080034;
        public static final int list_title=0x7f08008a;
        public static final int menu_hidden_pop_listview=0x7f08009c;
        public static final int message=0x7f08001c;
        public static final int mobile_tips=0x7f080073;
        public static final int model_gridview=0x7f080081;
        public static final int music_checkbox=0x7f0800ab;
        public static final int music_list=0x7f080076;
        public static final int music_listen=0x7f0800aa;
        public static final int music_loading=0x7f0800ac;
        public static final int music_name=0x7f0800ad;
        public static final int music_name_edit=0x7f0800b1;
        public static final int myvalbum_layout=0x7f080089;
        public static final int name=0x7f080010;
        public static final int name_edit=0x7f080070;
        public static final int next=0x7f080060;
        public static final int next_layout=0x7f08005f;
        public static final int open_contact_layout=0x7f080090;
        public static final int open_weixin_layout=0x7f080091;
        public static final int others=0x7f08007d;
        public static final int parent=0x7f080058;
        public static final int percent_progress=0x7f080069;
        public static final int phone=0x7f080097;
        public static final int phone_edit=0x7f080072;
        public static final int phone_tips=0x7f0800b0;
        public static final int photo_count_textview=0x7f08002f;
        public static final int photo_position=0x7f080037;
        public static final int photostudio=0x7f0800a5;
        public static final int play=0x7f080065;
        public static final int preview=0x7f080033;
        public static final int preview_imageview=0x7f08005a;
        public static final int preview_layout=0x7f080059;
        public static final int previous=0x7f08005e;
        public static final int previous_layout=0x7f08005d;
        public static final int progress=0x7f080004;
        public static final int progressBar=0x7f08000d;
        public static final int progress_number=0x7f080006;
        public static final int progress_percent=0x7f080005;
        public static final int progressbar=0x7f080066;
        public static final int qq=0x7f08007c;
        public static final int qrcode=0x7f08007b;
        public static final int qzone=0x7f0800b6;
        public static final int radioGroup_dotted=0x7f08000b;
        public static final int refresh=0x7f08009f;
        public static final int search=0x7f08006d;
        public static final int select=0x7f080067;
        public static final int select_img=0x7f08009a;
        public static final int select_img1=0x7f08001e;
        public static final int select_img2=0x7f080022;
        public static final int select_img3=0x7f080026;
        public static final int select_img4=0x7f08002a;
        public static final int select_music_layout=0x7f080075;
        public static final int select_photo_button=0x7f0800c0;
        public static final int select_photo_listview=0x7f08002d;
        public static final int select_photo_tips=0x7f0800b9;
        public static final int selected=0x7f080038;
        public static final int selected1=0x7f08001f;
        public static final int selected2=0x7f080023;
        public static final int selected3=0x7f080027;
        public static final int selected4=0x7f08002b;
        public static final int selected_item_imageview=0x7f08003d;
        public static final int send_app_tips=0x7f08008d;
        public static final int send_textview=0x7f0800ae;
        public static final int set_music_layout=0x7f080071;
        public static final int shadow=0x7f0800c2;
        public static final int share_app_tips=0x7f0800b3;
        public static final int share_name_tips=0x7f08008f;
        public static final int skip=0x7f080080;
        public static final int sms=0x7f080079;
        public static final int soft_up_edit=0x7f0800af;
        public static final int step_desc=0x7f0800be;
        public static final int step_number=0x7f0800bd;
        public static final int tag_first=0x7f080001;
        public static final int tag_position=0x7f080000;
        public static final int tag_second=0x7f080002;
        public static final int textView=0x7f0800a9;
        public static final int textedit_count=0x7f080083;
        public static final int title=0x7f08006a;
        public static final int tomake=0x7f080032;
        public static final int topBar=0x7f0800ba;
        public static final int top_icon_title=0x7f080087;
        public static final int top_right_button=0x7f080018;
        public static final int top_title=0x7f080017;
        public static final int top_title_layout=0x7f080030;
        public static final int uploading_layout=0x7f080092;
        public static final int uploading_textview=0x7f080093;
        public static final int valbum_gridview=0x7f08008b;
        public static final int video_model_item_layout=0x7f080064;
        public static final int viewpager=0x7f080035;
        public static final int viewpager_goback=0x7f080036;
        public static final int wchat_friends=0x7f0800b5;
        public static final int webview=0x7f0800a0;
        public static final int weibo=0x7f080078;
        public static final int weixin=0x7f08007a;
        public static final int wxb_type=0x7f0800a3;
        public static final int solmenex_left_button=0x7f0800bb;
        public static final int solmenex_title_textview=0x7f0800bc;
    }
    public static final class layout {
        public static final int activity_sort=0x7f030001;
        public static final int alert_dialog_progress=0x7f030002;
        public static final int dotted_gallery=0x7f030004;
        public static final int loadable_gridview=0x7f030006;
        public static final int progress_dialog=0x7f03000a;
        public static final int select_photo_list_footer=0x7f03000d;
        public static final int select_photo_list_item=0x7f03000e;
        public static final int select_photos_activity=0x7f03000f;
        public static final int selected_photo_list_item=0x7f030011;
        public static final int brimelio_cutcover=0x7f03001c;
        public static final int brimelio_model_grid_item=0x7f03001d;
        public static final int brimelio_send_contact=0x7f03001e;
        public static final int brimelio_setname=0x7f03001f;
        public static final int brimelio_share=0x7f030020;
        public static final int brimelio_start=0x7f030021;
        public static final int brimelio_uploading=0x7f030022;
        public static final int brimelio_video_model=0x7f030023;
        public static final int solmenex_about_feedback=0x7f030024;
        public static final int solmenex_activity_main=0x7f030025;
        public static final int solmenex_addphoto_empty_layout=0x7f030026;
        public static final int solmenex_build_valbum=0x7f030027;
        public static final int solmenex_contact_list_item=0x7f030028;
        public static final int solmenex_cut_cover=0x7f030029;
        public static final int solmenex_feedback_about=0x7f03002a;
        public static final int solmenex_griditem_main=0x7f03002b;
        public static final int solmenex_large_photo=0x7f03002c;
        public static final int solmenex_menu_hiddenpop_list=0x7f03002d;
        public static final int solmenex_open_web=0x7f03002e;
        public static final int solmenex_qcode=0x7f03002f;
        public static final int solmenex_qq=0x7f030030;
        public static final int solmenex_select_music_list_item=0x7f030031;
        public static final int solmenex_select_photo_title_bar=0x7f030032;
        public static final int solmenex_send_contact=0x7f030033;
        public static final int solmenex_set_wxbname=0x7f030034;
        public static final int solmenex_setmobile=0x7f030035;
        public static final int solmenex_setmusic=0x7f030036;
        public static final int solmenex_setname=0x7f030037;
        public static final int solmenex_share=0x7f030038;
        public static final int solmenex_sort_photo=0x7f030039;
        public static final int solmenex_top_bar=0x7f03003a;
        public static final int solmenex_top_step_bar=0x7f03003b;
        public static final int solmenex_top_title_bar=0x7f03003c;
        public static final int solmenex_topbar=0x7f03003d;
        public static final int solmenex_valbum_gridview_item=0x7f03003e;
        public static final int solmenex_weibo=0x7f03003f;
    }
    public static final class menu {
        public static final int set_wxbname=0x7f0b0001;
        public static final int sort=0x7f0b0002;
    }
    public static final class string {
        public static final int action_settings=0x7f070088;
        public static final int app_downloading=0x7f0700b4;
        public static final int app_name=0x7f070000;
        public static final int douban=0x7f0700a1;
        public static final int download_faield=0x7f0700b3;
        public static final int dropbox=0x7f0700ab;
        public static final int email=0x7f07009c;
        public static final int evernote=0x7f0700a3;
        public static final int facebook=0x7f070098;
        public static final int failed_to_start_incentive_page=0x7f0700b2;
        public static final int flickr=0x7f0700a9;
        public static final int foursquare=0x7f0700a6;
        public static final int gl_choose_title=0x7f070004;
        public static final int gl_wait=0x7f070003;
        public static final int google_plus_client_inavailable=0x7f07008d;
        public static final int googleplus=0x7f0700a5;
        public static final int incentive_title=0x7f0700b1;
        public static final int instagram=0x7f0700ad;
        public static final int instagram_client_inavailable=0x7f070090;
        public static final int kaixin=0x7f07009b;
        public static final int linkedin=0x7f0700a4;
        public static final int menu_settings=0x7f070001;
        public static final int neteasemicroblog=0x7f0700a0;
        public static final int network_error=0x7f070051;
        public static final int pinterest=0x7f0700a8;
        public static final int pinterest_client_inavailable=0x7f07008f;
        public static final int qq=0x7f0700a7;
        public static final int qq_client_inavailable=0x7f07008e;
        public static final int qzone=0x7f070094;
        public static final int renren=0x7f07009a;
        public static final int share_to_qzone=0x7f0700b0;
        public static final int shortmessage=0x7f07009d;
        public static final int sinaweibo=0x7f070092;
        public static final int sohumicroblog=0x7f07009e;
        public static final int sohusuishenkan=0x7f07009f;
        public static final int system_error=0x7f070052;
        public static final int tencentweibo=0x7f070093;
        public static final int title_activity_main=0x7f070002;
        public static final int title_activity_set_wxbname=0x7f0700b5;
        public static final int title_activity_sort=0x7f070087;
        public static final int tumblr=0x7f0700aa;
        public static final int twitter=0x7f070099;
        public static final int vkontakte=0x7f0700ac;
        public static final int brimelio_no_permission=0x7f070050;
        public static final int website=0x7f07008a;
        public static final int wechat=0x7f070095;
        public static final int wechat_client_inavailable=0x7f07008c;
        public static final int wechatfavorite=0x7f070097;
        public static final int wechatmoments=0x7f070096;
        public static final int weibo_oauth_regiseter=0x7f070089;
        public static final int weibo_upload_content=0x7f07008b;
        public static final int solmenex_add_photo=0x7f070013;
        public static final int solmenex_build_error_tips=0x7f07002f;
        public static final int solmenex_build_success_tips=0x7f070025;
        public static final int solmenex_building=0x7f070064;
        public static final int solmenex_cancel=0x7f07003b;
        public static final int solmenex_cancel_make=0x7f070072;
        public static final int solmenex_close=0x7f070056;
        public static final int solmenex_commit_success=0x7f070078;
        public static final int solmenex_commit_to_build=0x7f07000f;
        public static final int solmenex_complete=0x7f07000d;
        public static final int solmenex_continue_make=0x7f070071;
        public static final int solmenex_cut_avatar=0x7f070014;
        public static final int solmenex_dialog_3gtips=0x7f07007d;
        public static final int solmenex_dialog_load_music_error=0x7f070085;
        public static final int solmenex_dialog_message_upload_error=0x7f070079;
        public static final int solmenex_dialog_no_music_tips=0x7f070082;
        public static final int solmenex_dialog_no_select_friends=0x7f070080;
        public static final int solmenex_dialog_valbum_building=0x7f07007b;
        public static final int solmenex_download=0x7f070058;
        public static final int solmenex_download_my_valbum=0x7f070057;
        public static final int solmenex_feedback=0x7f070074;
        public static final int solmenex_goback=0x7f070007;
        public static final int solmenex_header_gallay_button=0x7f070053;
        public static final int solmenex_input_correct_email=0x7f070077;
        public static final int solmenex_input_email_or_mobile=0x7f070076;
        public static final int solmenex_input_feedback_content=0x7f070075;
        public static final int solmenex_input_mobile=0x7f07005a;
        public static final int solmenex_input_mobile_tips=0x7f07005b;
        public static final int solmenex_input_valbum_name=0x7f07006e;
        public static final int solmenex_latter_make=0x7f070073;
        public static final int solmenex_leave_comments=0x7f07005f;
        public static final int solmenex_loading_photo=0x7f070069;
        public static final int solmenex_make_complete=0x7f070017;
        public static final int solmenex_make_movie=0x7f070011;
        public static final int solmenex_make_myself_valbum=0x7f070065;
        public static final int solmenex_make_self_tips=0x7f070068;
        public static final int solmenex_make_valbum=0x7f070010;
        public static final int solmenex_make_valbum_tips=0x7f070030;
        public static final int solmenex_max_40_photos=0x7f07006b;
        public static final int solmenex_mobile=0x7f070008;
        public static final int solmenex_mobile_error=0x7f07001d;
        public static final int solmenex_movie_name=0x7f07001c;
        public static final int solmenex_msg_emporty=0x7f070035;
        public static final int solmenex_music=0x7f07001e;
        public static final int solmenex_music_loading=0x7f07004c;
        public static final int solmenex_my_valbum=0x7f070067;
        public static final int solmenex_network_not_found=0x7f070031;
        public static final int solmenex_next=0x7f070006;
        public static final int solmenex_no_permission=0x7f07004f;
        public static final int solmenex_no_sdcard_tips=0x7f070086;
        public static final int solmenex_not_select=0x7f070083;
        public static final int solmenex_open_contact=0x7f070062;
        public static final int solmenex_open_wechat=0x7f070063;
        public static final int solmenex_photo_upload=0x7f070018;
        public static final int solmenex_please_input_email=0x7f07005e;
        public static final int solmenex_please_input_mobile=0x7f07005d;
        public static final int solmenex_previous=0x7f070005;
        public static final int solmenex_qq_header_title=0x7f070038;
        public static final int solmenex_qrcode_header_content=0x7f07003a;
        public static final int solmenex_qrcode_header_title=0x7f070039;
        public static final int solmenex_rating=0x7f07004a;
        public static final int solmenex_rating_camerist=0x7f070041;
        public static final int solmenex_rating_desc_content=0x7f070046;
        public static final int solmenex_rating_desc_title=0x7f070045;
        public static final int solmenex_rating_dresser=0x7f070042;
        public static final int solmenex_rating_effect=0x7f070043;
        public static final int solmenex_rating_phone_content=0x7f070048;
        public static final int solmenex_rating_phone_title=0x7f070047;
        public static final int solmenex_rating_service=0x7f070044;
        public static final int solmenex_rating_title=0x7f07003f;
        public static final int solmenex_rating_title_suggest=0x7f070040;
        public static final int solmenex_retry=0x7f07007a;
        public static final int solmenex_select_contacts=0x7f07007e;
        public static final int solmenex_select_from_contact=0x7f07004e;
        public static final int solmenex_select_model=0x7f070012;
        public static final int solmenex_select_music=0x7f07004b;
        public static final int solmenex_select_photo_for_avatar_tips=0x7f07006f;
        public static final int solmenex_select_photo_tips=0x7f07004d;
        public static final int solmenex_select_photos_max=0x7f07006c;
        public static final int solmenex_send_success_and_toshare=0x7f07000a;
        public static final int solmenex_send_valbum=0x7f070016;
        public static final int solmenex_send_valbum_to=0x7f070061;
        public static final int solmenex_sendvalbum_tips=0x7f070021;
        public static final int solmenex_set_app_name=0x7f07006d;
        public static final int solmenex_set_mobile=0x7f070081;
        public static final int solmenex_set_valbum_icon=0x7f070055;
        public static final int solmenex_setmobile_sure=0x7f070059;
        public static final int solmenex_setmobile_tips=0x7f070020;
        public static final int solmenex_setname_tips=0x7f07001f;
        public static final int solmenex_setting=0x7f070015;
        public static final int solmenex_share=0x7f070009;
        public static final int solmenex_share_and_get=0x7f07000c;
        public static final int solmenex_share_do=0x7f070036;
        public static final int solmenex_share_error=0x7f070032;
        public static final int solmenex_share_facebook=0x7f070027;
        public static final int solmenex_share_more=0x7f07002c;
        public static final int solmenex_share_qq=0x7f070029;
        public static final int solmenex_share_qrcode=0x7f07002b;
        public static final int solmenex_share_sms=0x7f070028;
        public static final int solmenex_share_success=0x7f07001a;
        public static final int solmenex_share_tips=0x7f07002d;
        public static final int solmenex_share_valbum=0x7f070019;
        public static final int solmenex_share_valbum_tips=0x7f070024;
        public static final int solmenex_share_wechat=0x7f07002a;
        public static final int solmenex_share_wechat_dialog_pengyouquan=0x7f07003e;
        public static final int solmenex_share_wechat_dialog_title=0x7f07003c;
        public static final int solmenex_share_wechat_dialog_wechat=0x7f07003d;
        public static final int solmenex_share_weibo=0x7f070026;
        public static final int solmenex_share_weibo_title=0x7f070037;
        public static final int solmenex_short_message_send_success=0x7f07007f;
        public static final int solmenex_skip=0x7f07000b;
        public static final int solmenex_start_build=0x7f07000e;
        public static final int solmenex_start_make=0x7f070022;
        public static final int solmenex_submit=0x7f070049;
        public static final int solmenex_suggestion_tips=0x7f070060;
        public static final int solmenex_sure=0x7f070054;
        public static final int solmenex_take_photo_error=0x7f07006a;
        public static final int solmenex_text_exceed_message=0x7f070033;
        public static final int solmenex_text_prompt_message=0x7f070034;
        public static final int solmenex_to_select_music=0x7f070084;
        public static final int solmenex_tofeedback=0x7f07002e;
        public static final int solmenex_try_to_make=0x7f070066;
        public static final int solmenex_valbum_address_not_exist=0x7f07007c;
        public static final int solmenex_valbum_building=0x7f070023;
        public static final int solmenex_valbum_continue_build_tips=0x7f070070;
        public static final int solmenex_valbum_name=0x7f07001b;
        public static final int solmenex_valbum_name_tips=0x7f07005c;
        public static final int yixin=0x7f0700ae;
        public static final int yixin_client_inavailable=0x7f070091;
        public static final int yixinmoments=0x7f0700af;
        public static final int youdao=0x7f0700a2;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int DialogWindowTitle=0x7f0a0005;
        public static final int MMTitle=0x7f0a0003;
        public static final int Theme_Dialog_Alert=0x7f0a0004;
        public static final int btn_top_left_style=0x7f0a0002;
    }
    public static final class styleable {
        public static final int[] CustomAbsSpinner={
            0x7f010006
        };
        public static final int CustomAbsSpinner_solmenex_entries=0;
        /** Attributes that can be used with a SolmeNexEcoGallery.
     */
        public static final int[] EcoGallery={
            0x7f010001,  0x7f010002,  0x7f010003,
            0x7f010004
        };
        /** Indicate how long the animation should take between items.
         */
        public static final int EcoGallery_solmenex_animationDuration=1;
        /** Should the gallery view the children at the center view
         */
        public static final int EcoGallery_solmenex_gravity=0;
        /** Indicate the spacing between items in a gallery.
         */
        public static final int EcoGallery_solmenex_spacing=3;
        /** Indicate the alpha of unselected items in a gallery.
         */
        public static final int EcoGallery_solmenex_unselectedAlpha=2;
        /** Attributes that can be used with a SlidingDrawer.
             <p>Includes the following attributes:</p>
             <table border="2" width="85%" align="center" cellpadding="5">
                 <thead>
                     <tr><th>Attribute</th><th>Description</th></tr>
                 </thead>
     
                 <tr><td><code>{@link #SlidingDrawer_allowSingleTap com.solmenex:allowSingleTap}</code></td><td></td></tr>
                 <tr><td><code>{@link #SlidingDrawer_animateOnClick com.solmenex:animateOnClick}</code></td><td></td></tr>
                 <tr><td><code>{@link #SlidingDrawer_bottomOffset com.solmenex:bottomOffset}</code></td><td></td></tr>
                 <tr><td><code>{@link #SlidingDrawer_content com.solmenex:content}</code></td><td></td></tr>
                 <tr><td><code>{@link #SlidingDrawer_handle com.solmenex:handle}</code></td><td></td></tr>
                 <tr><td><code>{@link #SlidingDrawer_topOffset com.solmenex:topOffset}</code></td><td></td></tr>
             </table>
         
         */
        public static final int[] SlidingDrawer={
            0x7f010008,  0x7f010009,  0x7f01000a,
            0x7f01000b,  0x7f01000c,  0x7f01000d
        };
        /** <p>This symbol is the offset within the attrs array
         to the allowSingleTap attribute.  This is a private symbol.
         @attr name com.solmenex:allowSingleTap
         */
        public static final int SlidingDrawer_allowSingleTap=4;
        /** <p>This symbol is the offset within the attrs array
         to the animateOnClick attribute.  This is a private symbol.
         @attr name com.solmenex:animateOnClick
         */
        public static final int SlidingDrawer_animateOnClick=5;
        /** <p>This symbol is the offset within the attrs array
         to the bottomOffset attribute.  This is a private symbol.
         @attr name com.solmenex:bottomOffset
         */
        public static final int SlidingDrawer_bottomOffset=2;
        /** <p>This symbol is the offset within the attrs array
         to the content attribute.  This is a private symbol.
         @attr name com.solmenex:content
         */
        public static final int SlidingDrawer_content=1;
        /** <p>This symbol is the offset within the attrs array
         to the handle attribute.  This is a private symbol.
         @attr name com.solmenex:handle
         */
        public static final int SlidingDrawer_handle=0;
        /** <p>This symbol is the offset within the attrs array
         to the topOffset attribute.  This is a private symbol.
         @attr name com.solmenex:topOffset
         */
        public static final int SlidingDrawer_topOffset=3;
        /** Attributes that can be used with a SolmeNexHorizontalListView.
                <p>Includes the following attributes:</p>
                <table border="2" width="85%" align="center" cellpadding="5">
                    <thead>
                        <tr><th>Attribute</th><th>Description</th></tr>
                    </thead>
                    <tr><td><code>{@link #SolmeNexHorizontalListView_android_divider android:divider}</code></td><td>if no divider specified, then use the default divider</td></tr>
                    <tr><td><code>{@link #SolmeNexHorizontalListView_android_fadingEdgeLength android:fadingEdgeLength}</code></td><td></td></tr>
                    <tr><td><code>{@link #SolmeNexHorizontalListView_solmenex_dividerWidth com.solmenex:solmenex_dividerWidth}</code></td><td>divider width used instead of divider's intrinsic width</td></tr>
                </table>
            
         */
        public static final int[] SolmeNexHorizontalListView={
            0x010100e0,  0x01010129,  0x7f010000
        };
        /** <p>This symbol is the offset within the attrs array
         to the android:divider attribute.  This is a private symbol.
         */
        public static final int SolmeNexHorizontalListView_android_divider=1;
        /** <p>This symbol is the offset within the attrs array
         to the android:fadingEdgeLength attribute.  This is a private symbol.
         */
        public static final int SolmeNexHorizontalListView_android_fadingEdgeLength=0;
        /** <p>This symbol is the offset within the attrs array
         to the com.solmenex:solmenex_dividerWidth attribute.  This is a private symbol.
         @attr name com.solmenex:solmenex_dividerWidth
         */
        public static final int SolmeNexHorizontalListView_solmenex_dividerWidth=2;
    };
}
