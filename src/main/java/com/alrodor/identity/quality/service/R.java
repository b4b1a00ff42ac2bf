package com.alrodor.identity.quality.service;

public final class R
{
	private R()
	{}

	public static final class string
	{
		public static int identity_aug_ocr_message_box_message_reopen = 0x7f120174; // string for identity_aug_ocr_message_box_message_reopen

		public static int identity_face_too_more = 0x7f120175; // string for identity_face_too_more

		public static int identity_final_handleing = 0x7f120176; // string for identity_final_handleing

		public static int identity_guide_ocr_3d_content = 0x7f120177; // string for identity_guide_ocr_3d_content

		public static int identity_guide_ocr_3d_title = 0x7f120178; // string for identity_guide_ocr_3d_title

		public static int identity_guide_ocr_nfc_msg = 0x7f120179; // string for identity_guide_ocr_nfc_msg

		public static int identity_guide_ocr_photo_msg = 0x7f12017a; // string for identity_guide_ocr_photo_msg

		public static int identity_guide_ocr_photo_title = 0x7f12017b; // string for identity_guide_ocr_photo_title

		public static int identity_guide_ocr_scan_msg = 0x7f12017c; // string for identity_guide_ocr_scan_msg

		public static int identity_guide_ocr_scan_title = 0x7f12017d; // string for identity_guide_ocr_scan_title

		public static int identity_guide_start_btn = 0x7f12017e; // string for identity_guide_start_btn

		public static int identity_idv_Too_far_move_closer = 0x7f12017f; // string for identity_idv_Too_far_move_closer

		public static int identity_idv_approach_slowly = 0x7f120180; // string for identity_idv_approach_slowly

		public static int identity_idv_bad_brightness = 0x7f120181; // string for identity_idv_bad_brightness

		public static int identity_idv_bad_eye_openness = 0x7f120182; // string for identity_idv_bad_eye_openness

		public static int identity_idv_bad_pitch = 0x7f120183; // string for identity_idv_bad_pitch

		public static int identity_idv_bad_quality = 0x7f120184; // string for identity_idv_bad_quality

		public static int identity_idv_bad_yaw = 0x7f120185; // string for identity_idv_bad_yaw

		public static int identity_idv_blink_openness = 0x7f120186; // string for identity_idv_blink_openness

		public static int identity_idv_distance_too_close = 0x7f120187; // string for identity_idv_distance_too_close

		public static int identity_idv_distance_too_far = 0x7f120188; // string for identity_idv_distance_too_far

		public static int identity_idv_distance_too_near_move_far = 0x7f120189; // string for identity_idv_distance_too_near_move_far

		public static int identity_idv_face_comm_tips_text = 0x7f12018a; // string for identity_idv_face_comm_tips_text

		public static int identity_idv_face_init_text = 0x7f12018b; // string for identity_idv_face_init_text

		public static int identity_idv_face_not_in_center = 0x7f12018c; // string for identity_idv_face_not_in_center

		public static int identity_idv_is_blur = 0x7f12018d; // string for identity_idv_is_blur

		public static int identity_idv_is_moving = 0x7f12018e; // string for identity_idv_is_moving

		public static int identity_idv_move_away_slowly = 0x7f12018f; // string for identity_idv_move_away_slowly

		public static int identity_idv_no_face = 0x7f120190; // string for identity_idv_no_face

		public static int identity_idv_stack_time = 0x7f120191; // string for identity_idv_stack_time

		public static int identity_idv_zface_processing = 0x7f120192; // string for identity_idv_zface_processing

		public static int identity_left_yaw_guide = 0x7f120193; // string for identity_left_yaw_guide

		public static int identity_message_box_btn_cancel_tip = 0x7f120194; // string for identity_message_box_btn_cancel_tip

		public static int identity_message_box_btn_confirm = 0x7f120195; // string for identity_message_box_btn_confirm

		public static int identity_message_box_btn_exit = 0x7f120196; // string for identity_message_box_btn_exit

		public static int identity_message_box_btn_i_know = 0x7f120197; // string for identity_message_box_btn_i_know

		public static int identity_message_box_btn_ok_tip = 0x7f120198; // string for identity_message_box_btn_ok_tip

		public static int identity_message_box_btn_retry_exit = 0x7f120199; // string for identity_message_box_btn_retry_exit

		public static int identity_message_box_btn_retry_ok = 0x7f12019a; // string for identity_message_box_btn_retry_ok

		public static int identity_message_box_message_btn_retry_ok_time_out = 0x7f12019b; // string for identity_message_box_message_btn_retry_ok_time_out

		public static int identity_message_box_message_exit_tip = 0x7f12019c; // string for identity_message_box_message_exit_tip

		public static int identity_message_box_message_network = 0x7f12019d; // string for identity_message_box_message_network

		public static int identity_message_box_message_no_camera_permission = 0x7f12019e; // string for identity_message_box_message_no_camera_permission

		public static int identity_message_box_message_not_support = 0x7f12019f; // string for identity_message_box_message_not_support

		public static int identity_message_box_message_operation_fail = 0x7f1201a0; // string for identity_message_box_message_operation_fail

		public static int identity_message_box_message_operation_time_out = 0x7f1201a1; // string for identity_message_box_message_operation_time_out

		public static int identity_message_box_message_retry_face_scan = 0x7f1201a2; // string for identity_message_box_message_retry_face_scan

		public static int identity_message_box_message_retry_face_scan_time_out = 0x7f1201a3; // string for identity_message_box_message_retry_face_scan_time_out

		public static int identity_message_box_message_sys_error = 0x7f1201a4; // string for identity_message_box_message_sys_error

		public static int identity_message_box_message_verify = 0x7f1201a5; // string for identity_message_box_message_verify

		public static int identity_message_box_title_exit_tip = 0x7f1201a6; // string for identity_message_box_title_exit_tip

		public static int identity_message_box_title_network = 0x7f1201a7; // string for identity_message_box_title_network

		public static int identity_message_box_title_no_camera_permission = 0x7f1201a8; // string for identity_message_box_title_no_camera_permission

		public static int identity_message_box_title_not_support = 0x7f1201a9; // string for identity_message_box_title_not_support

		public static int identity_message_box_title_operation_fail = 0x7f1201aa; // string for identity_message_box_title_operation_fail

		public static int identity_message_box_title_operation_time_out = 0x7f1201ab; // string for identity_message_box_title_operation_time_out

		public static int identity_message_box_title_retry_face_scan = 0x7f1201ac; // string for identity_message_box_title_retry_face_scan

		public static int identity_message_box_title_retry_face_scan_time_out = 0x7f1201ad; // string for identity_message_box_title_retry_face_scan_time_out

		public static int identity_message_box_title_sys_error = 0x7f1201ae; // string for identity_message_box_title_sys_error

		public static int identity_message_box_title_verify = 0x7f1201af; // string for identity_message_box_title_verify

		public static int identity_message_face_is_occlusion = 0x7f1201b0; // string for identity_message_face_is_occlusion

		public static int identity_msg_compress_failed = 0x7f1201b1; // string for identity_msg_compress_failed

		public static int identity_msg_crop_canceled = 0x7f1201b2; // string for identity_msg_crop_canceled

		public static int identity_msg_crop_failed = 0x7f1201b3; // string for identity_msg_crop_failed

		public static int identity_msg_operation_canceled = 0x7f1201b4; // string for identity_msg_operation_canceled

		public static int identity_nfc_begin_read = 0x7f1201b5; // string for identity_nfc_begin_read

		public static int identity_nfc_birthday = 0x7f1201b6; // string for identity_nfc_birthday

		public static int identity_nfc_cancel = 0x7f1201b7; // string for identity_nfc_cancel

		public static int identity_nfc_card_no = 0x7f1201b8; // string for identity_nfc_card_no

		public static int identity_nfc_choose_hint = 0x7f1201b9; // string for identity_nfc_choose_hint

		public static int identity_nfc_do_not_move_and_retry = 0x7f1201ba; // string for identity_nfc_do_not_move_and_retry

		public static int identity_nfc_error_info = 0x7f1201bb; // string for identity_nfc_error_info

		public static int identity_nfc_guide_content = 0x7f1201bc; // string for identity_nfc_guide_content

		public static int identity_nfc_guide_title = 0x7f1201bd; // string for identity_nfc_guide_title

		public static int identity_nfc_input_invalidity_err = 0x7f1201be; // string for identity_nfc_input_invalidity_err

		public static int identity_nfc_is_close = 0x7f1201bf; // string for identity_nfc_is_close

		public static int identity_nfc_next_step = 0x7f1201c0; // string for identity_nfc_next_step

		public static int identity_nfc_notice = 0x7f1201c1; // string for identity_nfc_notice

		public static int identity_nfc_open_nfc_and_retry = 0x7f1201c2; // string for identity_nfc_open_nfc_and_retry

		public static int identity_nfc_put_card_right_here = 0x7f1201c3; // string for identity_nfc_put_card_right_here

		public static int identity_nfc_read_fail = 0x7f1201c4; // string for identity_nfc_read_fail

		public static int identity_nfc_read_reading = 0x7f1201c5; // string for identity_nfc_read_reading

		public static int identity_nfc_read_success = 0x7f1201c6; // string for identity_nfc_read_success

		public static int identity_nfc_read_time_out = 0x7f1201c7; // string for identity_nfc_read_time_out

		public static int identity_nfc_read_time_out_exit = 0x7f1201c8; // string for identity_nfc_read_time_out_exit

		public static int identity_nfc_read_title = 0x7f1201c9; // string for identity_nfc_read_title

		public static int identity_nfc_reading_do_not_move = 0x7f1201ca; // string for identity_nfc_reading_do_not_move

		public static int identity_nfc_ready_to_scan = 0x7f1201cb; // string for identity_nfc_ready_to_scan

		public static int identity_nfc_sure = 0x7f1201cc; // string for identity_nfc_sure

		public static int identity_nfc_title = 0x7f1201cd; // string for identity_nfc_title

		public static int identity_nfc_validity = 0x7f1201ce; // string for identity_nfc_validity

		public static int identity_nfc_vivo_read_card_not_open = 0x7f1201cf; // string for identity_nfc_vivo_read_card_not_open

		public static int identity_ocr_alert_cancel_text = 0x7f1201d0; // string for identity_ocr_alert_cancel_text

		public static int identity_ocr_alert_exit_text = 0x7f1201d1; // string for identity_ocr_alert_exit_text

		public static int identity_ocr_alert_net_message_error = 0x7f1201d2; // string for identity_ocr_alert_net_message_error

		public static int identity_ocr_alert_ok_text = 0x7f1201d3; // string for identity_ocr_alert_ok_text

		public static int identity_ocr_alert_retry_text = 0x7f1201d4; // string for identity_ocr_alert_retry_text

		public static int identity_ocr_alert_scan_message_timeout = 0x7f1201d5; // string for identity_ocr_alert_scan_message_timeout

		public static int identity_ocr_alert_title = 0x7f1201d6; // string for identity_ocr_alert_title

		public static int identity_ocr_alert_title_photo_identity_fail = 0x7f1201d7; // string for identity_ocr_alert_title_photo_identity_fail

		public static int identity_ocr_alert_title_photo_identity_text_watermark = 0x7f1201d8; // string for identity_ocr_alert_title_photo_identity_text_watermark

		public static int identity_ocr_alert_title_scan_max_timeout = 0x7f1201d9; // string for identity_ocr_alert_title_scan_max_timeout

		public static int identity_ocr_alert_title_scan_out_date = 0x7f1201da; // string for identity_ocr_alert_title_scan_out_date

		public static int identity_ocr_alert_title_scan_single_timeout = 0x7f1201db; // string for identity_ocr_alert_title_scan_single_timeout

		public static int identity_ocr_id_card_validity_tip = 0x7f1201dc; // string for identity_ocr_id_card_validity_tip

		public static int identity_ocr_mask_idcard_back_scan_tips = 0x7f1201dd; // string for identity_ocr_mask_idcard_back_scan_tips

		public static int identity_ocr_mask_idcard_back_scan_tips_3d = 0x7f1201de; // string for identity_ocr_mask_idcard_back_scan_tips_3d

		public static int identity_ocr_mask_idcard_front_scan_passport_tips = 0x7f1201df; // string for identity_ocr_mask_idcard_front_scan_passport_tips

		public static int identity_ocr_mask_idcard_front_scan_tips = 0x7f1201e0; // string for identity_ocr_mask_idcard_front_scan_tips

		public static int identity_ocr_mask_idcard_front_scan_tips_3d = 0x7f1201e1; // string for identity_ocr_mask_idcard_front_scan_tips_3d

		public static int identity_ocr_mask_idcard_scan_tips = 0x7f1201e2; // string for identity_ocr_mask_idcard_scan_tips

		public static int identity_ocr_message_box_message_retry_scan_time_out = 0x7f1201e3; // string for identity_ocr_message_box_message_retry_scan_time_out

		public static int identity_ocr_message_box_title_camera_open_fail = 0x7f1201e4; // string for identity_ocr_message_box_title_camera_open_fail

		public static int identity_ocr_photo_fail_id_type_error = 0x7f1201e5; // string for identity_ocr_photo_fail_id_type_error

		public static int identity_ocr_photo_fail_id_type_error_message = 0x7f1201e6; // string for identity_ocr_photo_fail_id_type_error_message

		public static int identity_ocr_photo_fail_tips = 0x7f1201e7; // string for identity_ocr_photo_fail_tips

		public static int identity_ocr_photo_submit_3d_tips = 0x7f1201e8; // string for identity_ocr_photo_submit_3d_tips

		public static int identity_ocr_photo_submit_back_tips = 0x7f1201e9; // string for identity_ocr_photo_submit_back_tips

		public static int identity_ocr_photo_submit_bank_tips = 0x7f1201ea; // string for identity_ocr_photo_submit_bank_tips

		public static int identity_ocr_photo_submit_front_tips = 0x7f1201eb; // string for identity_ocr_photo_submit_front_tips

		public static int identity_ocr_result_btn_txt = 0x7f1201ec; // string for identity_ocr_result_btn_txt

		public static int identity_ocr_result_btn_txt_reshoot = 0x7f1201ed; // string for identity_ocr_result_btn_txt_reshoot

		public static int identity_ocr_result_id_address = 0x7f1201ee; // string for identity_ocr_result_id_address

		public static int identity_ocr_result_id_birthDate = 0x7f1201ef; // string for identity_ocr_result_id_birthDate

		public static int identity_ocr_result_id_blood = 0x7f1201f0; // string for identity_ocr_result_id_blood

		public static int identity_ocr_result_id_city = 0x7f1201f1; // string for identity_ocr_result_id_city

		public static int identity_ocr_result_id_countryCode = 0x7f1201f2; // string for identity_ocr_result_id_countryCode

		public static int identity_ocr_result_id_county = 0x7f1201f3; // string for identity_ocr_result_id_county

		public static int identity_ocr_result_id_currentIssueDate = 0x7f1201f4; // string for identity_ocr_result_id_currentIssueDate

		public static int identity_ocr_result_id_district = 0x7f1201f5; // string for identity_ocr_result_id_district

		public static int identity_ocr_result_id_englishName = 0x7f1201f6; // string for identity_ocr_result_id_englishName

		public static int identity_ocr_result_id_expiryDate = 0x7f1201f7; // string for identity_ocr_result_id_expiryDate

		public static int identity_ocr_result_id_expirydate = 0x7f1201f8; // string for identity_ocr_result_id_expirydate

		public static int identity_ocr_result_id_firstIssueDate = 0x7f1201f9; // string for identity_ocr_result_id_firstIssueDate

		public static int identity_ocr_result_id_givenname = 0x7f1201fa; // string for identity_ocr_result_id_givenname

		public static int identity_ocr_result_id_givennameCN = 0x7f1201fb; // string for identity_ocr_result_id_givennameCN

		public static int identity_ocr_result_id_hong_kong_go_hint_birthDate = 0x7f1201fc; // string for identity_ocr_result_id_hong_kong_go_hint_birthDate

		public static int identity_ocr_result_id_hong_kong_go_hint_englishName = 0x7f1201fd; // string for identity_ocr_result_id_hong_kong_go_hint_englishName

		public static int identity_ocr_result_id_hong_kong_go_hint_expiryDate = 0x7f1201fe; // string for identity_ocr_result_id_hong_kong_go_hint_expiryDate

		public static int identity_ocr_result_id_hong_kong_go_hint_idNumber = 0x7f1201ff; // string for identity_ocr_result_id_hong_kong_go_hint_idNumber

		public static int identity_ocr_result_id_hong_kong_go_hint_issueDate = 0x7f120200; // string for identity_ocr_result_id_hong_kong_go_hint_issueDate

		public static int identity_ocr_result_id_hong_kong_go_hint_name = 0x7f120201; // string for identity_ocr_result_id_hong_kong_go_hint_name

		public static int identity_ocr_result_id_hong_kong_go_hint_originOfIssue = 0x7f120202; // string for identity_ocr_result_id_hong_kong_go_hint_originOfIssue

		public static int identity_ocr_result_id_hong_kong_go_hint_placeOfIssue = 0x7f120203; // string for identity_ocr_result_id_hong_kong_go_hint_placeOfIssue

		public static int identity_ocr_result_id_hong_kong_go_hint_sex = 0x7f120204; // string for identity_ocr_result_id_hong_kong_go_hint_sex

		public static int identity_ocr_result_id_hong_kong_hint_birthDate = 0x7f120205; // string for identity_ocr_result_id_hong_kong_hint_birthDate

		public static int identity_ocr_result_id_hong_kong_hint_currentIssueDate = 0x7f120206; // string for identity_ocr_result_id_hong_kong_hint_currentIssueDate

		public static int identity_ocr_result_id_hong_kong_hint_englishName = 0x7f120207; // string for identity_ocr_result_id_hong_kong_hint_englishName

		public static int identity_ocr_result_id_hong_kong_hint_example = 0x7f120208; // string for identity_ocr_result_id_hong_kong_hint_example

		public static int identity_ocr_result_id_hong_kong_hint_firstIssueDate = 0x7f120209; // string for identity_ocr_result_id_hong_kong_hint_firstIssueDate

		public static int identity_ocr_result_id_hong_kong_hint_idNumber = 0x7f12020a; // string for identity_ocr_result_id_hong_kong_hint_idNumber

		public static int identity_ocr_result_id_hong_kong_hint_isPermanent = 0x7f12020b; // string for identity_ocr_result_id_hong_kong_hint_isPermanent

		public static int identity_ocr_result_id_hong_kong_hint_name = 0x7f12020c; // string for identity_ocr_result_id_hong_kong_hint_name

		public static int identity_ocr_result_id_hong_kong_hint_nameCode = 0x7f12020d; // string for identity_ocr_result_id_hong_kong_hint_nameCode

		public static int identity_ocr_result_id_hong_kong_hint_sex = 0x7f12020e; // string for identity_ocr_result_id_hong_kong_hint_sex

		public static int identity_ocr_result_id_hong_kong_hint_symbols = 0x7f12020f; // string for identity_ocr_result_id_hong_kong_hint_symbols

		public static int identity_ocr_result_id_hong_kong_return_hint_englishName = 0x7f120210; // string for identity_ocr_result_id_hong_kong_return_hint_englishName

		public static int identity_ocr_result_id_hong_kong_return_hint_idNumber = 0x7f120211; // string for identity_ocr_result_id_hong_kong_return_hint_idNumber

		public static int identity_ocr_result_id_id = 0x7f120212; // string for identity_ocr_result_id_id

		public static int identity_ocr_result_id_idNumber = 0x7f120213; // string for identity_ocr_result_id_idNumber

		public static int identity_ocr_result_id_isPermanent = 0x7f120214; // string for identity_ocr_result_id_isPermanent

		public static int identity_ocr_result_id_issueDate = 0x7f120215; // string for identity_ocr_result_id_issueDate

		public static int identity_ocr_result_id_issueDate_expiryDate_not_null = 0x7f120216; // string for identity_ocr_result_id_issueDate_expiryDate_not_null

		public static int identity_ocr_result_id_job = 0x7f120217; // string for identity_ocr_result_id_job

		public static int identity_ocr_result_id_macao_givername = 0x7f120218; // string for identity_ocr_result_id_macao_givername

		public static int identity_ocr_result_id_macao_givernamecn = 0x7f120219; // string for identity_ocr_result_id_macao_givernamecn

		public static int identity_ocr_result_id_macao_hint_birthDate = 0x7f12021a; // string for identity_ocr_result_id_macao_hint_birthDate

		public static int identity_ocr_result_id_macao_hint_expiryDate = 0x7f12021b; // string for identity_ocr_result_id_macao_hint_expiryDate

		public static int identity_ocr_result_id_macao_hint_givenname = 0x7f12021c; // string for identity_ocr_result_id_macao_hint_givenname

		public static int identity_ocr_result_id_macao_hint_givennameCN = 0x7f12021d; // string for identity_ocr_result_id_macao_hint_givennameCN

		public static int identity_ocr_result_id_macao_hint_idNumber = 0x7f12021e; // string for identity_ocr_result_id_macao_hint_idNumber

		public static int identity_ocr_result_id_macao_hint_placeOfBirth = 0x7f12021f; // string for identity_ocr_result_id_macao_hint_placeOfBirth

		public static int identity_ocr_result_id_macao_hint_sex = 0x7f120220; // string for identity_ocr_result_id_macao_hint_sex

		public static int identity_ocr_result_id_macao_hint_surname = 0x7f120221; // string for identity_ocr_result_id_macao_hint_surname

		public static int identity_ocr_result_id_macao_hint_surnameCN = 0x7f120222; // string for identity_ocr_result_id_macao_hint_surnameCN

		public static int identity_ocr_result_id_macao_placeofbirth = 0x7f120223; // string for identity_ocr_result_id_macao_placeofbirth

		public static int identity_ocr_result_id_macao_surname = 0x7f120224; // string for identity_ocr_result_id_macao_surname

		public static int identity_ocr_result_id_macao_surnamecn = 0x7f120225; // string for identity_ocr_result_id_macao_surnamecn

		public static int identity_ocr_result_id_mainland_address = 0x7f120226; // string for identity_ocr_result_id_mainland_address

		public static int identity_ocr_result_id_mainland_birthDate = 0x7f120227; // string for identity_ocr_result_id_mainland_birthDate

		public static int identity_ocr_result_id_mainland_ethnicity = 0x7f120228; // string for identity_ocr_result_id_mainland_ethnicity

		public static int identity_ocr_result_id_mainland_hint_address = 0x7f120229; // string for identity_ocr_result_id_mainland_hint_address

		public static int identity_ocr_result_id_mainland_hint_birthDate = 0x7f12022a; // string for identity_ocr_result_id_mainland_hint_birthDate

		public static int identity_ocr_result_id_mainland_hint_ethnicity = 0x7f12022b; // string for identity_ocr_result_id_mainland_hint_ethnicity

		public static int identity_ocr_result_id_mainland_hint_idNumber = 0x7f12022c; // string for identity_ocr_result_id_mainland_hint_idNumber

		public static int identity_ocr_result_id_mainland_hint_name = 0x7f12022d; // string for identity_ocr_result_id_mainland_hint_name

		public static int identity_ocr_result_id_mainland_hint_sex = 0x7f12022e; // string for identity_ocr_result_id_mainland_hint_sex

		public static int identity_ocr_result_id_mainland_idNumber = 0x7f12022f; // string for identity_ocr_result_id_mainland_idNumber

		public static int identity_ocr_result_id_mainland_name = 0x7f120230; // string for identity_ocr_result_id_mainland_name

		public static int identity_ocr_result_id_mainland_sex = 0x7f120231; // string for identity_ocr_result_id_mainland_sex

		public static int identity_ocr_result_id_marriage = 0x7f120232; // string for identity_ocr_result_id_marriage

		public static int identity_ocr_result_id_middlename = 0x7f120233; // string for identity_ocr_result_id_middlename

		public static int identity_ocr_result_id_name = 0x7f120234; // string for identity_ocr_result_id_name

		public static int identity_ocr_result_id_nameCode = 0x7f120235; // string for identity_ocr_result_id_nameCode

		public static int identity_ocr_result_id_nationality = 0x7f120236; // string for identity_ocr_result_id_nationality

		public static int identity_ocr_result_id_originOfIssue = 0x7f120237; // string for identity_ocr_result_id_originOfIssue

		public static int identity_ocr_result_id_passportNo = 0x7f120238; // string for identity_ocr_result_id_passportNo

		public static int identity_ocr_result_id_passport_givenname = 0x7f120239; // string for identity_ocr_result_id_passport_givenname

		public static int identity_ocr_result_id_passport_hint_birthDate = 0x7f12023a; // string for identity_ocr_result_id_passport_hint_birthDate

		public static int identity_ocr_result_id_passport_hint_countryCode = 0x7f12023b; // string for identity_ocr_result_id_passport_hint_countryCode

		public static int identity_ocr_result_id_passport_hint_expiryDate = 0x7f12023c; // string for identity_ocr_result_id_passport_hint_expiryDate

		public static int identity_ocr_result_id_passport_hint_givenname = 0x7f12023d; // string for identity_ocr_result_id_passport_hint_givenname

		public static int identity_ocr_result_id_passport_hint_nationality = 0x7f12023e; // string for identity_ocr_result_id_passport_hint_nationality

		public static int identity_ocr_result_id_passport_hint_passportNo = 0x7f12023f; // string for identity_ocr_result_id_passport_hint_passportNo

		public static int identity_ocr_result_id_passport_hint_sex = 0x7f120240; // string for identity_ocr_result_id_passport_hint_sex

		public static int identity_ocr_result_id_passport_hint_surname = 0x7f120241; // string for identity_ocr_result_id_passport_hint_surname

		public static int identity_ocr_result_id_passport_surname = 0x7f120242; // string for identity_ocr_result_id_passport_surname

		public static int identity_ocr_result_id_permanent_no = 0x7f120243; // string for identity_ocr_result_id_permanent_no

		public static int identity_ocr_result_id_permanent_yes = 0x7f120244; // string for identity_ocr_result_id_permanent_yes

		public static int identity_ocr_result_id_personal_name = 0x7f120245; // string for identity_ocr_result_id_personal_name

		public static int identity_ocr_result_id_placeOfBirth = 0x7f120246; // string for identity_ocr_result_id_placeOfBirth

		public static int identity_ocr_result_id_placeOfIssue = 0x7f120247; // string for identity_ocr_result_id_placeOfIssue

		public static int identity_ocr_result_id_province = 0x7f120248; // string for identity_ocr_result_id_province

		public static int identity_ocr_result_id_religion = 0x7f120249; // string for identity_ocr_result_id_religion

		public static int identity_ocr_result_id_sex = 0x7f12024a; // string for identity_ocr_result_id_sex

		public static int identity_ocr_result_id_sex_f = 0x7f12024b; // string for identity_ocr_result_id_sex_f

		public static int identity_ocr_result_id_sex_m = 0x7f12024c; // string for identity_ocr_result_id_sex_m

		public static int identity_ocr_result_id_street = 0x7f12024d; // string for identity_ocr_result_id_street

		public static int identity_ocr_result_id_surname = 0x7f12024e; // string for identity_ocr_result_id_surname

		public static int identity_ocr_result_id_surnameCN = 0x7f12024f; // string for identity_ocr_result_id_surnameCN

		public static int identity_ocr_result_id_symbols = 0x7f120250; // string for identity_ocr_result_id_symbols

		public static int identity_ocr_result_id_taiwan_englishname = 0x7f120251; // string for identity_ocr_result_id_taiwan_englishname

		public static int identity_ocr_result_id_taiwan_hint_birthDate = 0x7f120252; // string for identity_ocr_result_id_taiwan_hint_birthDate

		public static int identity_ocr_result_id_taiwan_hint_englishName = 0x7f120253; // string for identity_ocr_result_id_taiwan_hint_englishName

		public static int identity_ocr_result_id_taiwan_hint_expiryDate = 0x7f120254; // string for identity_ocr_result_id_taiwan_hint_expiryDate

		public static int identity_ocr_result_id_taiwan_hint_idNumber = 0x7f120255; // string for identity_ocr_result_id_taiwan_hint_idNumber

		public static int identity_ocr_result_id_taiwan_hint_issueDate = 0x7f120256; // string for identity_ocr_result_id_taiwan_hint_issueDate

		public static int identity_ocr_result_id_taiwan_hint_name = 0x7f120257; // string for identity_ocr_result_id_taiwan_hint_name

		public static int identity_ocr_result_id_taiwan_hint_originOfIssue = 0x7f120258; // string for identity_ocr_result_id_taiwan_hint_originOfIssue

		public static int identity_ocr_result_id_taiwan_hint_placeOfIssue = 0x7f120259; // string for identity_ocr_result_id_taiwan_hint_placeOfIssue

		public static int identity_ocr_result_id_taiwan_hint_sex = 0x7f12025a; // string for identity_ocr_result_id_taiwan_hint_sex

		public static int identity_ocr_result_id_taiwan_name = 0x7f12025b; // string for identity_ocr_result_id_taiwan_name

		public static int identity_ocr_result_info_edit_continue_tips = 0x7f12025c; // string for identity_ocr_result_info_edit_continue_tips

		public static int identity_ocr_result_info_edit_form_error = 0x7f12025d; // string for identity_ocr_result_info_edit_form_error

		public static int identity_ocr_result_info_edit_form_error_small = 0x7f12025e; // string for identity_ocr_result_info_edit_form_error_small

		public static int identity_ocr_result_info_edit_input_empty = 0x7f12025f; // string for identity_ocr_result_info_edit_input_empty

		public static int identity_ocr_result_info_edit_message_drop = 0x7f120260; // string for identity_ocr_result_info_edit_message_drop

		public static int identity_ocr_result_info_net_empty = 0x7f120261; // string for identity_ocr_result_info_net_empty

		public static int identity_ocr_result_info_net_form_error = 0x7f120262; // string for identity_ocr_result_info_net_form_error

		public static int identity_ocr_result_info_net_id_error = 0x7f120263; // string for identity_ocr_result_info_net_id_error

		public static int identity_ocr_result_info_net_input_empty = 0x7f120264; // string for identity_ocr_result_info_net_input_empty

		public static int identity_ocr_result_info_net_name_error = 0x7f120265; // string for identity_ocr_result_info_net_name_error

		public static int identity_ocr_result_info_net_passportno_error = 0x7f120266; // string for identity_ocr_result_info_net_passportno_error

		public static int identity_ocr_result_title = 0x7f120267; // string for identity_ocr_result_title

		public static int identity_ocr_result_top_tips = 0x7f120268; // string for identity_ocr_result_top_tips

		public static int identity_ocr_scan = 0x7f120269; // string for identity_ocr_scan

		public static int identity_ocr_scan_success_tips = 0x7f12026a; // string for identity_ocr_scan_success_tips

		public static int identity_ocr_take = 0x7f12026b; // string for identity_ocr_take

		public static int identity_open_mouth = 0x7f12026c; // string for identity_open_mouth

		public static int identity_photo_album = 0x7f12026d; // string for identity_photo_album

		public static int identity_processing = 0x7f12026e; // string for identity_processing

		public static int identity_right_yaw_guide = 0x7f12026f; // string for identity_right_yaw_guide

		public static int identity_tip_compress = 0x7f120270; // string for identity_tip_compress

		public static int identity_tip_no_camera = 0x7f120271; // string for identity_tip_no_camera

		public static int identity_tip_permission_camera = 0x7f120272; // string for identity_tip_permission_camera

		public static int identity_tip_permission_camera_storage = 0x7f120273; // string for identity_tip_permission_camera_storage

		public static int identity_tip_permission_storage = 0x7f120274; // string for identity_tip_permission_storage

		public static int identity_tip_tips = 0x7f120275; // string for identity_tip_tips

		public static int identity_tip_type_not_image = 0x7f120276; // string for identity_tip_type_not_image

		private string()
		{}
	}
}
