package com.motorola.ccc.sso.app;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int content_padding=0x7f050000;
        public static final int settings_padding_vertical=0x7f050001;
        public static final int settings_padding_horizontal=0x7f050002;
        public static final int paragraph_spacing=0x7f050003;
    }
    public static final class drawable {
        public static final int ic_google=0x7f020000;
        public static final int ic_launcher_settings=0x7f020001;
        public static final int ic_menu_remove=0x7f020002;
        public static final int ic_motoid=0x7f020003;
        public static final int ic_settings_sso=0x7f020004;
    }
    public static final class id {
        public static final int account_details_text=0x7f080000;
        public static final int google_account_picker=0x7f080001;
        public static final int account_intro_title=0x7f080002;
        public static final int account_intro_text=0x7f080003;
        public static final int main_settings_text=0x7f080004;
        public static final int progress_bar=0x7f080005;
        public static final int signin_google=0x7f080006;
    }
    public static final class layout {
        public static final int account_details=0x7f030000;
        public static final int account_intro=0x7f030001;
        public static final int main_settings=0x7f030002;
        public static final int progress_dialog=0x7f030003;
        public static final int signin_button=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int account_name=0x7f060001;
        public static final int account_settings_title=0x7f060002;
        public static final int account_settings_summary=0x7f060003;
        public static final int main_settings_title=0x7f060004;
        public static final int main_settings_text=0x7f060005;
        public static final int main_settings_text_motorola_connect=0x7f060006;
        public static final int main_settings_text_moto_care=0x7f060007;
        public static final int main_settings_text_web_portal=0x7f060008;
        public static final int main_settings_choose_id_text=0x7f060009;
        public static final int main_settings_change_id_text=0x7f06000a;
        public static final int main_settings_picker_hint=0x7f06000b;
        public static final int account_intro_title=0x7f06000c;
        public static final int account_intro_text=0x7f06000d;
        public static final int account_details_title=0x7f06000e;
        public static final int account_details_text=0x7f06000f;
        public static final int cancel=0x7f060011;
        public static final int ok=0x7f060010;
        public static final int signin_google=0x7f060012;
        public static final int remove_account=0x7f060013;
        public static final int unlink_account=0x7f060014;
        public static final int account_already_exists_title=0x7f060015;
        public static final int account_already_exists_text=0x7f060016;
        public static final int service_unavailable_title=0x7f060017;
        public static final int service_unavailable_text=0x7f060018;
        public static final int remove_account_title=0x7f060019;
        public static final int remove_account_text=0x7f06001a;
        public static final int remove_account_progress_title=0x7f06001b;
        public static final int unlinking_progress_title=0x7f06001f;
        public static final int unlink_account_title=0x7f06001d;
        public static final int unlink_account_text=0x7f06001e;
        public static final int linking_progress_title=0x7f06001c;
        public static final int error_title=0x7f060020;
        public static final int account_signin_error_notification_title=0x7f060021;
        public static final int account_signin_error_notification_text=0x7f060022;
        public static final int error_restore=0x7f060023;
        public static final int error_account_locked=0x7f060024;
        public static final int error_name_format=0x7f060025;
        public static final int error_password_format=0x7f060026;
        public static final int error_account_name_must_be_unique=0x7f060027;
        public static final int error_account_disabled=0x7f060028;
        public static final int error_invalid_credentials=0x7f060029;
        public static final int error_wrong_password=0x7f06002a;
        public static final int error_wrong_device=0x7f060034;
        public static final int error_internal_server=0x7f06002b;
        public static final int error_account_not_found=0x7f06002c;
        public static final int error_socket_timeout=0x7f06002d;
        public static final int error_connect_timeout=0x7f06002e;
        public static final int error_password_mismatch=0x7f06002f;
        public static final int error_ssl_error=0x7f060030;
        public static final int error_unknown=0x7f060031;
        public static final int error_radio_down=0x7f060032;
        public static final int error_too_many=0x7f060033;
        public static final int error_no_server_response=0x7f060035;
        public static final int error_service_busy=0x7f060036;
        public static final int error_current_password_mismatch=0x7f060037;
        public static final int error_try_again=0x7f060038;
        public static final int error_unauthorized=0x7f060039;
        public static final int error_service_data_error=0x7f06003a;
        public static final int error_invalid_params=0x7f06003b;
        public static final int error_already_initialized=0x7f06003c;
        public static final int error_invalid_verification_code=0x7f06003d;
        public static final int name=0x7f06003e;
        public static final int email=0x7f06003f;
        public static final int password=0x7f060040;
        public static final int must_be_at_least=0x7f060041;
        public static final int must_not_be_more_than=0x7f060042;
        public static final int must_be=0x7f060043;
        public static final int error_mismatch_passwords=0x7f060044;
        public static final int error_bad_format_email=0x7f060045;
        public static final int error_bad_format_password=0x7f060046;
        public static final int error_bad_format_code=0x7f060047;
        public static final int error_empty_name=0x7f060048;
        public static final int error_empty_email=0x7f060049;
        public static final int error_empty_password=0x7f06004a;
        public static final int error_empty_confirm_password=0x7f06004b;
        public static final int error_empty_code=0x7f06004c;
    }
    public static final class style {
        public static final int Spinner=0x7f070006;
        /**  Default TextAppearance 
         */
        public static final int TextAppearance=0x7f070000;
        /**  Medium TextAppearance 
         */
        public static final int TextAppearance_Medium=0x7f070001;
        public static final int TextAppearance_Medium_Light=0x7f070002;
        /**  Large TextAppearance 
         */
        public static final int TextAppearance_Large=0x7f070003;
        public static final int TextAppearance_Large_Light=0x7f070004;
        public static final int TextAppearance_Large_Light_Holo=0x7f070005;
        public static final int Theme_Default=0x7f070007;
        public static final int Theme_Default_NoActionBar=0x7f070008;
        public static final int Theme_Default_Transparent=0x7f070009;
        public static final int Theme_Default_Translucent=0x7f07000a;
    }
    public static final class xml {
        public static final int account_authenticator=0x7f040000;
        public static final int account_helper=0x7f040001;
        public static final int account_settings=0x7f040002;
        public static final int settings_dynamic_header=0x7f040003;
    }
}
