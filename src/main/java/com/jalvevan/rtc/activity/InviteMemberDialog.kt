/*
 * Shows a two-button dialog for inviting people into a group call: Cancel just closes it, and the
 * other button broadcasts the group id and the ids already in the call to receivers in the app's
 * own package, then closes. The dialog picks no members itself.
 */
package com.jalvevan.rtc.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvevan.rtc.model.CallConfig
import com.jalvevan.rtc.model.GroupUserInfo

/**
 * 邀请成员对话框。候选成员由宿主 App 提供：点击“选择成员”发出 ACTION_INVITE_MEMBER，
 * RtcManager 回调 OnInviteMemberListener；宿主选好后调用 RtcManager.inviteGroupMembers，
 * 经 ACTION_DO_INVITE 回到 GroupCallActivity.doInviteMembers。
 * The candidate list lives in the host app, so config and onInvite are not needed here.
 */
class InviteMemberDialog(
    private val activity: Activity,
    config: CallConfig,
    private val groupId: Long,
    private val existingUserIds: List<Long>,
    onInvite: (List<GroupUserInfo>) -> Unit
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("邀请成员加入通话")
        // 16dp in pixels, truncated: density 2.75 gives 44.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // END gravity pushes both buttons to the trailing side.
            gravity = Gravity.END
            setPadding(pad, pad, pad, pad)
        }
        layout.addView(TextView(context).apply {
            text = "取消"
            setPadding(pad, pad, pad, pad)
            setOnClickListener { dismiss() }
        })
        layout.addView(TextView(context).apply {
            text = "选择成员"
            setPadding(pad, pad, pad, pad)
            setOnClickListener {
                requestMembersFromHost()
                dismiss()
            }
        })
        setContentView(layout)
    }

    private fun requestMembersFromHost() {
        val intent = Intent(GroupCallActivity.ACTION_INVITE_MEMBER).apply {
            putExtra(GroupCallActivity.EXTRA_GROUP_ID_FOR_INVITE, groupId)
            // Intent extras carry a long array, not a List, hence toLongArray.
            putExtra(GroupCallActivity.EXTRA_EXISTING_USER_IDS, existingUserIds.toLongArray())
            // setPackage limits delivery to receivers in this app.
            setPackage(activity.packageName)
        }
        activity.sendBroadcast(intent)
    }
}
