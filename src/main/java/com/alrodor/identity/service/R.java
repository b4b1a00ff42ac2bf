package com.alrodor.identity.service;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int identity_aug_ocr_message_box_message_reopen = 2131886452;

        public static int identity_face_too_more = 2131886453;

        public static int identity_final_handleing = 2131886454;

        public static int identity_guide_ocr_3d_content = 2131886455;

        public static int identity_guide_ocr_3d_title = 2131886456;

        public static int identity_guide_ocr_nfc_msg = 2131886457;

        public static int identity_guide_ocr_photo_msg = 2131886458;

        public static int identity_guide_ocr_photo_title = 2131886459;

        public static int identity_guide_ocr_scan_msg = 2131886460;

        public static int identity_guide_ocr_scan_title = 2131886461;

        public static int identity_guide_start_btn = 2131886462;

        public static int identity_idv_Too_far_move_closer = 2131886463;

        public static int identity_idv_approach_slowly = 2131886464;

        public static int identity_idv_bad_brightness = 2131886465;

        public static int identity_idv_bad_eye_openness = 2131886466;

        public static int identity_idv_bad_pitch = 2131886467;

        public static int identity_idv_bad_quality = 2131886468;

        public static int identity_idv_bad_yaw = 2131886469;

        public static int identity_idv_blink_openness = 2131886470;

        public static int identity_idv_distance_too_close = 2131886471;

        public static int identity_idv_distance_too_far = 2131886472;

        public static int identity_idv_distance_too_near_move_far = 2131886473;

        public static int identity_idv_face_comm_tips_text = 2131886474;

        public static int identity_idv_face_init_text = 2131886475;

        public static int identity_idv_face_not_in_center = 2131886476;

        public static int identity_idv_is_blur = 2131886477;

        public static int identity_idv_is_moving = 2131886478;

        public static int identity_idv_move_away_slowly = 2131886479;

        public static int identity_idv_no_face = 2131886480;

        public static int identity_idv_stack_time = 2131886481;

        public static int identity_idv_zface_processing = 2131886482;

        public static int identity_left_yaw_guide = 2131886483;

        public static int identity_message_box_btn_cancel_tip = 2131886484;

        public static int identity_message_box_btn_confirm = 2131886485;

        public static int identity_message_box_btn_exit = 2131886486;

        public static int identity_message_box_btn_i_know = 2131886487;

        public static int identity_message_box_btn_ok_tip = 2131886488;

        public static int identity_message_box_btn_retry_exit = 2131886489;

        public static int identity_message_box_btn_retry_ok = 2131886490;

        public static int identity_message_box_message_btn_retry_ok_time_out = 2131886491;

        public static int identity_message_box_message_exit_tip = 2131886492;

        public static int identity_message_box_message_network = 2131886493;

        public static int identity_message_box_message_no_camera_permission = 2131886494;

        public static int identity_message_box_message_not_support = 2131886495;

        public static int identity_message_box_message_operation_fail = 2131886496;

        public static int identity_message_box_message_operation_time_out = 2131886497;

        public static int identity_message_box_message_retry_face_scan = 2131886498;

        public static int identity_message_box_message_retry_face_scan_time_out = 2131886499;

        public static int identity_message_box_message_sys_error = 2131886500;

        public static int identity_message_box_message_verify = 2131886501;

        public static int identity_message_box_title_exit_tip = 2131886502;

        public static int identity_message_box_title_network = 2131886503;

        public static int identity_message_box_title_no_camera_permission = 2131886504;

        public static int identity_message_box_title_not_support = 2131886505;

        public static int identity_message_box_title_operation_fail = 2131886506;

        public static int identity_message_box_title_operation_time_out = 2131886507;

        public static int identity_message_box_title_retry_face_scan = 2131886508;

        public static int identity_message_box_title_retry_face_scan_time_out = 2131886509;

        public static int identity_message_box_title_sys_error = 2131886510;

        public static int identity_message_box_title_verify = 2131886511;

        public static int identity_message_face_is_occlusion = 2131886512;

        public static int identity_msg_compress_failed = 2131886513;

        public static int identity_msg_crop_canceled = 2131886514;

        public static int identity_msg_crop_failed = 2131886515;

        public static int identity_msg_operation_canceled = 2131886516;

        public static int identity_nfc_begin_read = 2131886517;

        public static int identity_nfc_birthday = 2131886518;

        public static int identity_nfc_cancel = 2131886519;

        public static int identity_nfc_card_no = 2131886520;

        public static int identity_nfc_choose_hint = 2131886521;

        public static int identity_nfc_do_not_move_and_retry = 2131886522;

        public static int identity_nfc_error_info = 2131886523;

        public static int identity_nfc_guide_content = 2131886524;

        public static int identity_nfc_guide_title = 2131886525;

        public static int identity_nfc_input_invalidity_err = 2131886526;

        public static int identity_nfc_is_close = 2131886527;

        public static int identity_nfc_next_step = 2131886528;

        public static int identity_nfc_notice = 2131886529;

        public static int identity_nfc_open_nfc_and_retry = 2131886530;

        public static int identity_nfc_put_card_right_here = 2131886531;

        public static int identity_nfc_read_fail = 2131886532;

        public static int identity_nfc_read_reading = 2131886533;

        public static int identity_nfc_read_success = 2131886534;

        public static int identity_nfc_read_time_out = 2131886535;

        public static int identity_nfc_read_time_out_exit = 2131886536;

        public static int identity_nfc_read_title = 2131886537;

        public static int identity_nfc_reading_do_not_move = 2131886538;

        public static int identity_nfc_ready_to_scan = 2131886539;

        public static int identity_nfc_sure = 2131886540;

        public static int identity_nfc_title = 2131886541;

        public static int identity_nfc_validity = 2131886542;

        public static int identity_nfc_vivo_read_card_not_open = 2131886543;

        public static int identity_ocr_alert_cancel_text = 2131886544;

        public static int identity_ocr_alert_exit_text = 2131886545;

        public static int identity_ocr_alert_net_message_error = 2131886546;

        public static int identity_ocr_alert_ok_text = 2131886547;

        public static int identity_ocr_alert_retry_text = 2131886548;

        public static int identity_ocr_alert_scan_message_timeout = 2131886549;

        public static int identity_ocr_alert_title = 2131886550;

        public static int identity_ocr_alert_title_photo_identity_fail = 2131886551;

        public static int identity_ocr_alert_title_photo_identity_text_watermark = 2131886552;

        public static int identity_ocr_alert_title_scan_max_timeout = 2131886553;

        public static int identity_ocr_alert_title_scan_out_date = 2131886554;

        public static int identity_ocr_alert_title_scan_single_timeout = 2131886555;

        public static int identity_ocr_id_card_validity_tip = 2131886556;

        public static int identity_ocr_mask_idcard_back_scan_tips = 2131886557;

        public static int identity_ocr_mask_idcard_back_scan_tips_3d = 2131886558;

        public static int identity_ocr_mask_idcard_front_scan_passport_tips = 2131886559;

        public static int identity_ocr_mask_idcard_front_scan_tips = 2131886560;

        public static int identity_ocr_mask_idcard_front_scan_tips_3d = 2131886561;

        public static int identity_ocr_mask_idcard_scan_tips = 2131886562;

        public static int identity_ocr_message_box_message_retry_scan_time_out = 2131886563;

        public static int identity_ocr_message_box_title_camera_open_fail = 2131886564;

        public static int identity_ocr_photo_fail_id_type_error = 2131886565;

        public static int identity_ocr_photo_fail_id_type_error_message = 2131886566;

        public static int identity_ocr_photo_fail_tips = 2131886567;

        public static int identity_ocr_photo_submit_3d_tips = 2131886568;

        public static int identity_ocr_photo_submit_back_tips = 2131886569;

        public static int identity_ocr_photo_submit_bank_tips = 2131886570;

        public static int identity_ocr_photo_submit_front_tips = 2131886571;

        public static int identity_ocr_result_btn_txt = 2131886572;

        public static int identity_ocr_result_btn_txt_reshoot = 2131886573;

        public static int identity_ocr_result_id_address = 2131886574;

        public static int identity_ocr_result_id_birthDate = 2131886575;

        public static int identity_ocr_result_id_blood = 2131886576;

        public static int identity_ocr_result_id_city = 2131886577;

        public static int identity_ocr_result_id_countryCode = 2131886578;

        public static int identity_ocr_result_id_county = 2131886579;

        public static int identity_ocr_result_id_currentIssueDate = 2131886580;

        public static int identity_ocr_result_id_district = 2131886581;

        public static int identity_ocr_result_id_englishName = 2131886582;

        public static int identity_ocr_result_id_expiryDate = 2131886583;

        public static int identity_ocr_result_id_expirydate = 2131886584;

        public static int identity_ocr_result_id_firstIssueDate = 2131886585;

        public static int identity_ocr_result_id_givenname = 2131886586;

        public static int identity_ocr_result_id_givennameCN = 2131886587;

        public static int identity_ocr_result_id_hong_kong_go_hint_birthDate = 2131886588;

        public static int identity_ocr_result_id_hong_kong_go_hint_englishName = 2131886589;

        public static int identity_ocr_result_id_hong_kong_go_hint_expiryDate = 2131886590;

        public static int identity_ocr_result_id_hong_kong_go_hint_idNumber = 2131886591;

        public static int identity_ocr_result_id_hong_kong_go_hint_issueDate = 2131886592;

        public static int identity_ocr_result_id_hong_kong_go_hint_name = 2131886593;

        public static int identity_ocr_result_id_hong_kong_go_hint_originOfIssue = 2131886594;

        public static int identity_ocr_result_id_hong_kong_go_hint_placeOfIssue = 2131886595;

        public static int identity_ocr_result_id_hong_kong_go_hint_sex = 2131886596;

        public static int identity_ocr_result_id_hong_kong_hint_birthDate = 2131886597;

        public static int identity_ocr_result_id_hong_kong_hint_currentIssueDate = 2131886598;

        public static int identity_ocr_result_id_hong_kong_hint_englishName = 2131886599;

        public static int identity_ocr_result_id_hong_kong_hint_example = 2131886600;

        public static int identity_ocr_result_id_hong_kong_hint_firstIssueDate = 2131886601;

        public static int identity_ocr_result_id_hong_kong_hint_idNumber = 2131886602;

        public static int identity_ocr_result_id_hong_kong_hint_isPermanent = 2131886603;

        public static int identity_ocr_result_id_hong_kong_hint_name = 2131886604;

        public static int identity_ocr_result_id_hong_kong_hint_nameCode = 2131886605;

        public static int identity_ocr_result_id_hong_kong_hint_sex = 2131886606;

        public static int identity_ocr_result_id_hong_kong_hint_symbols = 2131886607;

        public static int identity_ocr_result_id_hong_kong_return_hint_englishName = 2131886608;

        public static int identity_ocr_result_id_hong_kong_return_hint_idNumber = 2131886609;

        public static int identity_ocr_result_id_id = 2131886610;

        public static int identity_ocr_result_id_idNumber = 2131886611;

        public static int identity_ocr_result_id_isPermanent = 2131886612;

        public static int identity_ocr_result_id_issueDate = 2131886613;

        public static int identity_ocr_result_id_issueDate_expiryDate_not_null = 2131886614;

        public static int identity_ocr_result_id_job = 2131886615;

        public static int identity_ocr_result_id_macao_givername = 2131886616;

        public static int identity_ocr_result_id_macao_givernamecn = 2131886617;

        public static int identity_ocr_result_id_macao_hint_birthDate = 2131886618;

        public static int identity_ocr_result_id_macao_hint_expiryDate = 2131886619;

        public static int identity_ocr_result_id_macao_hint_givenname = 2131886620;

        public static int identity_ocr_result_id_macao_hint_givennameCN = 2131886621;

        public static int identity_ocr_result_id_macao_hint_idNumber = 2131886622;

        public static int identity_ocr_result_id_macao_hint_placeOfBirth = 2131886623;

        public static int identity_ocr_result_id_macao_hint_sex = 2131886624;

        public static int identity_ocr_result_id_macao_hint_surname = 2131886625;

        public static int identity_ocr_result_id_macao_hint_surnameCN = 2131886626;

        public static int identity_ocr_result_id_macao_placeofbirth = 2131886627;

        public static int identity_ocr_result_id_macao_surname = 2131886628;

        public static int identity_ocr_result_id_macao_surnamecn = 2131886629;

        public static int identity_ocr_result_id_mainland_address = 2131886630;

        public static int identity_ocr_result_id_mainland_birthDate = 2131886631;

        public static int identity_ocr_result_id_mainland_ethnicity = 2131886632;

        public static int identity_ocr_result_id_mainland_hint_address = 2131886633;

        public static int identity_ocr_result_id_mainland_hint_birthDate = 2131886634;

        public static int identity_ocr_result_id_mainland_hint_ethnicity = 2131886635;

        public static int identity_ocr_result_id_mainland_hint_idNumber = 2131886636;

        public static int identity_ocr_result_id_mainland_hint_name = 2131886637;

        public static int identity_ocr_result_id_mainland_hint_sex = 2131886638;

        public static int identity_ocr_result_id_mainland_idNumber = 2131886639;

        public static int identity_ocr_result_id_mainland_name = 2131886640;

        public static int identity_ocr_result_id_mainland_sex = 2131886641;

        public static int identity_ocr_result_id_marriage = 2131886642;

        public static int identity_ocr_result_id_middlename = 2131886643;

        public static int identity_ocr_result_id_name = 2131886644;

        public static int identity_ocr_result_id_nameCode = 2131886645;

        public static int identity_ocr_result_id_nationality = 2131886646;

        public static int identity_ocr_result_id_originOfIssue = 2131886647;

        public static int identity_ocr_result_id_passportNo = 2131886648;

        public static int identity_ocr_result_id_passport_givenname = 2131886649;

        public static int identity_ocr_result_id_passport_hint_birthDate = 2131886650;

        public static int identity_ocr_result_id_passport_hint_countryCode = 2131886651;

        public static int identity_ocr_result_id_passport_hint_expiryDate = 2131886652;

        public static int identity_ocr_result_id_passport_hint_givenname = 2131886653;

        public static int identity_ocr_result_id_passport_hint_nationality = 2131886654;

        public static int identity_ocr_result_id_passport_hint_passportNo = 2131886655;

        public static int identity_ocr_result_id_passport_hint_sex = 2131886656;

        public static int identity_ocr_result_id_passport_hint_surname = 2131886657;

        public static int identity_ocr_result_id_passport_surname = 2131886658;

        public static int identity_ocr_result_id_permanent_no = 2131886659;

        public static int identity_ocr_result_id_permanent_yes = 2131886660;

        public static int identity_ocr_result_id_personal_name = 2131886661;

        public static int identity_ocr_result_id_placeOfBirth = 2131886662;

        public static int identity_ocr_result_id_placeOfIssue = 2131886663;

        public static int identity_ocr_result_id_province = 2131886664;

        public static int identity_ocr_result_id_religion = 2131886665;

        public static int identity_ocr_result_id_sex = 2131886666;

        public static int identity_ocr_result_id_sex_f = 2131886667;

        public static int identity_ocr_result_id_sex_m = 2131886668;

        public static int identity_ocr_result_id_street = 2131886669;

        public static int identity_ocr_result_id_surname = 2131886670;

        public static int identity_ocr_result_id_surnameCN = 2131886671;

        public static int identity_ocr_result_id_symbols = 2131886672;

        public static int identity_ocr_result_id_taiwan_englishname = 2131886673;

        public static int identity_ocr_result_id_taiwan_hint_birthDate = 2131886674;

        public static int identity_ocr_result_id_taiwan_hint_englishName = 2131886675;

        public static int identity_ocr_result_id_taiwan_hint_expiryDate = 2131886676;

        public static int identity_ocr_result_id_taiwan_hint_idNumber = 2131886677;

        public static int identity_ocr_result_id_taiwan_hint_issueDate = 2131886678;

        public static int identity_ocr_result_id_taiwan_hint_name = 2131886679;

        public static int identity_ocr_result_id_taiwan_hint_originOfIssue = 2131886680;

        public static int identity_ocr_result_id_taiwan_hint_placeOfIssue = 2131886681;

        public static int identity_ocr_result_id_taiwan_hint_sex = 2131886682;

        public static int identity_ocr_result_id_taiwan_name = 2131886683;

        public static int identity_ocr_result_info_edit_continue_tips = 2131886684;

        public static int identity_ocr_result_info_edit_form_error = 2131886685;

        public static int identity_ocr_result_info_edit_form_error_small = 2131886686;

        public static int identity_ocr_result_info_edit_input_empty = 2131886687;

        public static int identity_ocr_result_info_edit_message_drop = 2131886688;

        public static int identity_ocr_result_info_net_empty = 2131886689;

        public static int identity_ocr_result_info_net_form_error = 2131886690;

        public static int identity_ocr_result_info_net_id_error = 2131886691;

        public static int identity_ocr_result_info_net_input_empty = 2131886692;

        public static int identity_ocr_result_info_net_name_error = 2131886693;

        public static int identity_ocr_result_info_net_passportno_error = 2131886694;

        public static int identity_ocr_result_title = 2131886695;

        public static int identity_ocr_result_top_tips = 2131886696;

        public static int identity_ocr_scan = 2131886697;

        public static int identity_ocr_scan_success_tips = 2131886698;

        public static int identity_ocr_take = 2131886699;

        public static int identity_open_mouth = 2131886700;

        public static int identity_photo_album = 2131886701;

        public static int identity_processing = 2131886702;

        public static int identity_right_yaw_guide = 2131886703;

        public static int identity_tip_compress = 2131886704;

        public static int identity_tip_no_camera = 2131886705;

        public static int identity_tip_permission_camera = 2131886706;

        public static int identity_tip_permission_camera_storage = 2131886707;

        public static int identity_tip_permission_storage = 2131886708;

        public static int identity_tip_tips = 2131886709;

        public static int identity_tip_type_not_image = 2131886710;
    }
}
