/*
 * Holds only string constants in three nested static classes, grouping identifiers for screens,
 * for screen enter and exit actions, and for user and dialog events; nothing is computed or stored
 * at runtime. Because these are compile-time constants, the compiler copies each literal into the
 * code that uses it, so changing a value means rebuilding every module that references it.
 */
package com.alrodor.identity.base.log;

public class BehaviorLog {

    /**
     * Each value equals its field name, e.g. NFC_READ holds the text NFC_READ, so a page can be
     * matched by its string alone.
     */
    public static class PageName {

        public static final String LOADING = "LOADING";// 页面loading
        public static final String GUIDE = "GUIDE";// 页面引导页
        public static final String OCR_SCAN = "OCR_SCAN";// 页面身份证ocr
        public static final String OCR_RESULT = "OCR_RESULT";// 页面身份证ocr result
        public static final String NFC_INPUT = "NFC_INPUT";// 页面NFC input
        public static final String NFC_READ = "NFC_READ";// 页面NFC读取（弹窗）
        public static final String FACE = "FACE";// 页面人脸采集
    }

    /**
     * Each value is the field name without the ACTION_NAME_ prefix; most come as ENTER and EXIT
     * pairs per page, while the guide page uses SHOW and LEAVE instead.
     */
    public static class ActionName {
        public static final String ACTION_NAME_OCR_ENTER = "OCR_ENTER";//页面
        public static final String ACTION_NAME_OCR_EXIT = "OCR_EXIT";//页面
        public static final String ACTION_NAME_FACE_ENTER = "FACE_ENTER";//页面
        public static final String ACTION_NAME_FACE_EXIT = "FACE_EXIT";//页面
        public static final String ACTION_NAME_OCR_RESULT_ENTER = "OCR_RESULT_ENTER";//页面
        public static final String ACTION_NAME_OCR_RESULT_EXIT = "OCR_RESULT_EXIT";//页面
        public static final String ACTION_NAME_GUIDE_PAGE_LEAVE = "GUIDE_PAGE_LEAVE";//页面
        public static final String ACTION_NAME_GUIDE_PAGE_SHOW = "GUIDE_PAGE_SHOW";//页面
        public static final String ACTION_NAME_LOADING_ENTER = "LOADING_ENTER";//页面

        public static final String ACTION_NAME_LOADING_EXIT = "LOADING_EXIT";//页面
        public static final String ACTION_NAME_NFC_INPUT_ENTER = "NFC_INPUT_ENTER";//页面
        public static final String ACTION_NAME_NFC_INPUT_EXIT = "NFC_INPUT_EXIT";//页面
        public static final String ACTION_NAME_NFC_READ_ENTER = "NFC_READ_ENTER";//页面
        public static final String ACTION_NAME_NFC_READ_EXIT = "NFC_READ_EXIT";//页面

        /**
         * The only action here that is not tied to a single page and has no exit counterpart.
         */
        public static final String ACTION_NAME_PAGER_BEHAVIOR = "PAGER_BEHAVIOR";

    }

    /**
     * Unlike the other groups, these values are lowerCamelCase and differ from their field names,
     * e.g. EVENT_NAME_TIMEOUT_ALERT_APPEAR maps to timeOutAlertAppear, so look a value up here
     * rather than deriving it from the name.
     */
    public static class EventName {

        public static final String EVENT_NAME_TAKE_PHOTO_BTN = "takePhotoBtn";
        public static final String EVENT_NAME_SELECT_PHOTO_BTN = "selectPhotoBtn";
        public static final String EVENT_NAME_SUBMIT_BTN = "submitBtn";
        public static final String EVENT_NAME_NFC_INPUT_NEXT_BTN = "nfcInputNextBtn";
        public static final String EVENT_NAME_NFC_READ_CONFIRM_BTN = "nfcReadConfirmBtn";
        public static final String EVENT_NAME_OCR_CONFIRM_BTN = "ocrConfirmBtn";

        /**
         * Dialog events follow one pattern: an AlertAppear and an AlertClose value for each
         * dialog, plus one value for each button in it.
         */
        public static final String EVENT_NAME_PERMISSION_ALERT_APPEAR = "permissionAlertAppear";
        public static final String EVENT_NAME_PERMISSION_ALERT_CLOSE = "permissionAlertClose";
        public static final String EVENT_NAME_PERMISSION_AGREE_BTN = "permissionAgreeBtn";
        public static final String EVENT_NAME_PERMISSION_REFUSE_BTN = "permissionRefuseBtn";
        public static final String EVENT_NAME_TIMEOUT_ALERT_APPEAR = "timeOutAlertAppear";
        public static final String EVENT_NAME_TIMEOUT_ALERT_CLOSE = "timeOutAlertClose";
        public static final String EVENT_NAME_TIMEOUT_RETRY_BTN = "timeOutRetryBtn";
        public static final String EVENT_NAME_TIMEOUT_EXIT_BTN = "timeOutExitBtn";

        /**
         * The exit dialog has cancel and confirm buttons, while the interrupted dialog has only a
         * retry button in this list.
         */
        public static final String EVENT_NAME_EXIT_ALERT_APPEAR = "exitAlertAppear";
        public static final String EVENT_NAME_EXIT_ALERT_CLOSE = "exitAlertClose";
        public static final String EVENT_NAME_EXIT_CANCEL_BTN = "exitCancelBtn";
        public static final String EVENT_NAME_EXIT_CONFIRM_BTN = "exitConfirmBtn";
        public static final String EVENT_NAME_INTERRUPTED_ALERT_APPEAR = "interruptedAlertAppear";
        public static final String EVENT_NAME_INTERRUPTED_ALERT_CLOSE = "interruptedAlertClose";
        public static final String EVENT_NAME_INTERRUPTED_RETRY_BTN = "interruptedRetryBtn";

        public static final String EVENT_NAME_EXIT_VERIFY_BTN = "exitVerifyBtn";
        /**
         * The over-times alert offers only an exit button, unlike the timeout alert, which has
         * both retry and exit.
         */
        public static final String EVENT_NAME_OVER_TIMES_ALERT_APPEAR = "overTimesAlertAppear";
        public static final String EVENT_NAME_OVER_TIMES_ALERT_CLOSE = "overTimesAlertClose";
        public static final String EVENT_NAME_OVER_TIMES_EXIT_BTN = "overTimesExitBtn";

    }
}
