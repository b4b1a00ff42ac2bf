/*
 * Lays out WebRTC video tiles for call participants inside one FrameLayout, placing each tile with
 * absolute margins instead of a layout manager. Each participant gets a VideoCell built by
 * createCell and stored in the cells map by user id. Add and remove calls change the map and the
 * container, then call relayout, which picks grid mode or leader (stage) mode. A track is shown by
 * adding the cell's SurfaceViewRenderer as its sink, and each rebind first removes the previous
 * sink. Camera state, track presence and the first-frame callback decide whether the renderer, the
 * avatar initial or the avatar image is visible.
 */
package com.jalvevan.rtc.activity

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.jalvevan.rtc.R
import com.jalvevan.rtc.util.ImageLoader

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * 视频网格布局管理器
 */
class VideoGridManager(
    private val context: Context,
    private val container: FrameLayout,
    private val eglBase: EglBase
) {

    /**
     * Views and mutable track state of one tile. The views are stacked in the wrapper in the order
     * renderer, overlay, initial, image, name label, spinner, mic icon, so later ones draw on top.
     * hasReceivedFrame goes back to false on every bind or clear, and isCameraOn decides whether
     * the first rendered frame reveals the video.
     */
    data class VideoCell(
        val userId: Long,
        val nickName: String,
        val headImage: String?,
        val wrapper: FrameLayout,
        val renderer: SurfaceViewRenderer,
        val nameLabel: TextView,
        val micIcon: ImageView,
        val avatarView: TextView,
        val avatarImageView: ImageView,
        val loadingIndicator: ProgressBar,
        var videoTrack: VideoTrack? = null,
        var hasReceivedFrame: Boolean = false,
        var isCameraOn: Boolean = false
    )

    /**
     * mutableMapOf keeps insertion order, so tiles are positioned in the order participants were
     * added. The local cell is stored here too.
     */
    private val cells = mutableMapOf<Long, VideoCell>()
    /**
     * Set once by addLocalVideo and cleared only by removeVideo or release; while set, further
     * addLocalVideo calls do nothing.
     */
    private var localCell: VideoCell? = null
    /**
     * Null means grid mode. setLeader does not check membership, so an id with no cell simply
     * makes relayout fall back to grid mode.
     */
    private var leaderId: Long? = null
    /**
     * Requested invite state; inviteCell exists only while this is true, and it is not in cells,
     * so it never counts toward the grid size.
     */
    private var showInvite = false
    private var inviteCell: FrameLayout? = null
    private var onInviteClick: (() -> Unit)? = null
    /**
     * Receives true from setLeader and false from clearLeader.
     */
    private var onLeaderModeChanged: ((Boolean) -> Unit)? = null

    /**
     * The label gets the "(我)" suffix. With a null track the cell keeps createCell's avatar state
     * and isCameraOn stays false.
     */
    fun addLocalVideo(userId: Long, nickName: String, headImage: String? = null, videoTrack: VideoTrack?) {
        if (localCell != null) {
            return
        }

        val cell = createCell(userId, "$nickName(我)", headImage)
        localCell = cell
        cells[userId] = cell

        container.addView(cell.wrapper)

        // The self view renders mirrored. The avatar is hidden right away instead of waiting for
        // onFirstFrameRendered, because isCameraOn is set here.
        if (videoTrack != null) {
            cell.renderer.setMirror(true)
            videoTrack.addSink(cell.renderer)
            cell.videoTrack = videoTrack
            cell.isCameraOn = true
            cell.avatarView.visibility = View.GONE
            cell.avatarImageView.visibility = View.GONE
        }

        relayout()
    }

    /**
     * A duplicate id returns the existing renderer and creates no second tile. A new cell starts
     * with no track and isCameraOn false.
     */
    fun addRemoteVideo(userId: Long, nickName: String, headImage: String? = null): SurfaceViewRenderer {
        val existing = cells[userId]
        if (existing != null) {
            return existing.renderer
        }

        val cell = createCell(userId, nickName, headImage)
        cells[userId] = cell
        container.addView(cell.wrapper)
        relayout()

        return cell.renderer
    }

    /**
     * The old sink is removed first so the renderer is never fed by two tracks. isCameraOn is not
     * changed here.
     */
    fun updateLocalVideoTrack(videoTrack: VideoTrack?) {
        val localCell = localCell ?: return

        localCell.videoTrack?.removeSink(localCell.renderer)

        if (videoTrack != null) {
            localCell.renderer.visibility = View.VISIBLE
            localCell.renderer.setMirror(true)
            videoTrack.addSink(localCell.renderer)
            localCell.videoTrack = videoTrack
            localCell.avatarView.visibility = View.GONE
            localCell.avatarImageView.visibility = View.GONE
        } else {
            // Track removed: the video is hidden and the head image is shown if one is set,
            // otherwise the initial.
            localCell.videoTrack = null
            localCell.renderer.visibility = View.GONE
            if (!localCell.headImage.isNullOrBlank()) {
                localCell.avatarImageView.visibility = View.VISIBLE
                localCell.avatarView.visibility = View.GONE
            } else {
                localCell.avatarImageView.visibility = View.GONE
                localCell.avatarView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Unknown users are ignored. Visibility is left alone: the video appears through
     * onFirstFrameRendered when isCameraOn is true, or through updateCameraState.
     */
    fun bindRemoteTrack(userId: Long, videoTrack: VideoTrack) {
        val cell = cells[userId] ?: return

        cell.videoTrack?.removeSink(cell.renderer)
        videoTrack.addSink(cell.renderer)
        cell.videoTrack = videoTrack
        cell.hasReceivedFrame = false
    }

    /**
     * An exception from removeSink is swallowed so the track and frame state are always reset.
     * Visibility is left as it was.
     */
    fun clearRemoteTrack(userId: Long) {
        val cell = cells[userId] ?: return
        try {
            cell.videoTrack?.removeSink(cell.renderer)
        } catch (e: Exception) {
        }
        cell.videoTrack = null
        cell.hasReceivedFrame = false
    }

    /**
     * The sink is removed before the renderer is released, then the local and leader references
     * are dropped if they point at this user. If no cells remain, relayout returns without
     * positioning anything.
     */
    fun removeVideo(userId: Long) {
        val cell = cells.remove(userId) ?: return
        cell.videoTrack?.removeSink(cell.renderer)
        cell.renderer.release()
        container.removeView(cell.wrapper)

        if (localCell?.userId == userId) {
            localCell = null
        }
        if (leaderId == userId) {
            leaderId = null
        }

        relayout()
    }

    /**
     * getCell returns the live cell; getAllCellIds returns a snapshot copy of the keys.
     */
    fun getCell(userId: Long): VideoCell? = cells[userId]
    fun getAllCellIds(): List<Long> = cells.keys.toList()

    /**
     * Any known user's mic icon becomes visible, whichever state is passed.
     */
    fun updateMicState(userId: Long, isMicOn: Boolean) {
        val cell = cells[userId] ?: return
        cell.micIcon.setImageResource(
            if (isMicOn) R.drawable.ic_mic_on else R.drawable.ic_mic_off
        )
        cell.micIcon.visibility = View.VISIBLE
    }

    /**
     * Three cases: on with a track shows video; off shows the image or the initial; on without a
     * track only stores the flag, so the video waits for a bind and its first frame.
     */
    fun updateCameraState(userId: Long, isCameraOn: Boolean) {
        val cell = cells[userId] ?: return
        cell.isCameraOn = isCameraOn

        // 如果摄像头开启且有视频轨道，显示视频
        if (isCameraOn && cell.videoTrack != null) {
            cell.renderer.visibility = View.VISIBLE
            cell.avatarView.visibility = View.GONE
            cell.avatarImageView.visibility = View.GONE
        } else if (!isCameraOn) {
            // 如果摄像头关闭，根据是否有头像显示头像或昵称
            cell.renderer.visibility = View.GONE
            if (!cell.headImage.isNullOrBlank()) {
                cell.avatarImageView.visibility = View.VISIBLE
                cell.avatarView.visibility = View.GONE
            } else {
                cell.avatarImageView.visibility = View.GONE
                cell.avatarView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Also reached by tapping a tile. The listener is notified before the layout changes.
     */
    fun setLeader(userId: Long) {
        leaderId = userId
        onLeaderModeChanged?.invoke(true)
        relayout()
    }

    fun clearLeader() {
        leaderId = null
        onLeaderModeChanged?.invoke(false)
        relayout()
    }

    fun isLeaderMode(): Boolean = leaderId != null

    fun setInviteClickListener(listener: () -> Unit) {
        onInviteClick = listener
    }

    fun setLeaderModeChangedListener(listener: (Boolean) -> Unit) {
        onLeaderModeChanged = listener
    }

    /**
     * The equality check keeps repeated calls from adding a second invite view.
     */
    fun setShowInviteCell(show: Boolean) {
        if (showInvite == show) return
        showInvite = show

        if (show && inviteCell == null) {
            inviteCell = createInviteCell()
            container.addView(inviteCell!!)
        } else if (!show && inviteCell != null) {
            container.removeView(inviteCell!!)
            inviteCell = null
        }
        relayout()
    }

    /**
     * Sinks are detached and renderers released before the views are removed; the invite cell is
     * removed explicitly and then by removeAllViews.
     */
    fun release() {
        cells.values.forEach { cell ->
            cell.videoTrack?.removeSink(cell.renderer)
            cell.renderer.release()
        }
        cells.clear()
        localCell = null

        inviteCell?.let { container.removeView(it) }
        inviteCell = null

        container.removeAllViews()
    }

    /**
     * Before the container is measured its size is 0, so the call re-posts itself until a size is
     * known. Leader mode needs the leader's cell and at least two cells; otherwise the grid is
     * used.
     */
    fun relayout() {
        val count = cells.size
        if (count == 0) return

        val containerW = container.width
        val containerH = container.height
        if (containerW == 0 || containerH == 0) {
            container.post { relayout() }
            return
        }

        val leaderCell = leaderId?.let { cells[it] }
        if (leaderCell != null && cells.containsKey(leaderCell.userId) && count > 1) {
            relayoutLeaderMode(containerW, containerH)
        } else {
            relayoutGridMode(containerW, containerH)
        }
    }

    /**
     * 网格布局
     * 所有成员同等大小，自适应网格
     */
    private fun relayoutGridMode(containerW: Int, containerH: Int) {
        // Only the column count from calculateGrid is used. Tiles are squares of containerW /
        // cols. Example: 5 cells at width 1080 gives 3 columns of 360, and index 4 lands at row 1,
        // col 1, so left 360, top 360.
        val count = cells.size
        val (cols, _) = calculateGrid(count)

        val cellW = containerW / cols
        val cellH = cellW

        var index = 0
        for (cell in cells.values) {
            val row = index / cols
            val col = index % cols

            val params = FrameLayout.LayoutParams(cellW, cellH).apply {
                leftMargin = col * cellW
                topMargin = row * cellH
            }
            cell.wrapper.layoutParams = params
            index++
        }

        // 邀请格子排在成员之后
        inviteCell?.layoutParams = FrameLayout.LayoutParams(cellW, cellH).apply {
            leftMargin = index % cols * cellW
            topMargin = index / cols * cellH
        }
        inviteCell?.visibility = View.VISIBLE
    }

    /**
     * 主屏模式
     * - 主屏成员: 顶部占满容器宽度的正方形
     * - 其他成员: 主屏下方三列小窗
     */
    private fun relayoutLeaderMode(containerW: Int, containerH: Int) {
        // The stage is a containerW-sized square at the top. Example: width 1080 gives a 1080
        // stage and 360 small tiles; smallIndex 3 is col 0, row 1, so top is 1080 + 360 = 1440.
        val stageHeight = containerW

        val cols = 3
        val smallCellSize = containerW / cols

        val smallAreaTop = stageHeight

        // 主屏用户占满宽度显示
        val leaderCellRef = leaderId?.let { cells[it] }
        if (leaderCellRef != null) {
            val params = FrameLayout.LayoutParams(containerW, stageHeight).apply {
                leftMargin = 0
                topMargin = 0
            }
            leaderCellRef.wrapper.layoutParams = params
        }

        var smallIndex = 0
        for (cell in cells.values) {
            if (leaderId != null && cell.userId == leaderId) continue

            val col = smallIndex % cols
            val row = smallIndex / cols
            val left = col * smallCellSize
            val top = smallAreaTop + row * smallCellSize

            val params = FrameLayout.LayoutParams(smallCellSize, smallCellSize).apply {
                leftMargin = left
                topMargin = top
            }
            cell.wrapper.layoutParams = params
            smallIndex++
        }

        // 主屏模式下邀请格子隐藏
        inviteCell?.visibility = View.GONE
    }

    /**
     * Returns (columns, rows). 1–2 → 2×1, 7 → 3×3, and 10 → 4 columns with (10 + 3) / 4 = 3 rows;
     * a single member therefore takes half the width.
     */
    private fun calculateGrid(count: Int): Pair<Int, Int> {
        return when {
            count <= 2 -> 2 to 1
            count <= 4 -> 2 to 2
            count <= 6 -> 3 to 2
            count <= 9 -> 3 to 3
            else -> 4 to ((count + 3) / 4)
        }
    }

    /**
     * Tapping a non-leader tile makes it the stage; tapping the current leader returns to grid
     * mode. Child views are non-clickable so taps reach the wrapper.
     */
    private fun createCell(userId: Long, nickName: String, headImage: String? = null): VideoCell {
        val wrapper = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#1A1A1E"))
            // 点击切换主屏，点击已是主屏则进入网格模式
            setOnClickListener {
                if (leaderId != userId) {
                    setLeader(userId)
                } else {
                    clearLeader()
                }
            }
        }

        // 视频渲染器
        val renderer = SurfaceViewRenderer(context).apply {
            // The renderer is initialized with the shared EglBase context so all tiles share it.
            init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                // WebRTC calls this from its render thread. The update runs on the UI thread only
                // when the context is an Activity, and it looks the cell up by id at that time, so
                // a removed user is ignored.
                override fun onFirstFrameRendered() {
                    (this@apply.context as? Activity)?.runOnUiThread {
                        cells[userId]?.let {
                            it.hasReceivedFrame = true
                            if (it.isCameraOn) {
                                it.renderer.visibility = View.VISIBLE
                                it.avatarView.visibility = View.GONE
                                it.avatarImageView.visibility = View.GONE
                            }
                        }
                    }
                }
                override fun onFrameResolutionChanged(w: Int, h: Int, r: Int) {}
            })
            // The video is cropped to fill the square tile instead of being letterboxed.
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            setClickable(false)
        }
        wrapper.addView(renderer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 覆盖层
        val overlay = View(context).apply {
            setClickable(false)
        }
        wrapper.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 头像占位（摄像头关闭时显示首字母）
        val avatar = TextView(context).apply {
            // Takes the first UTF-16 unit of the nickname, or "?" when the name is empty.
            text = if (nickName.isNotEmpty()) nickName.substring(0, 1) else "?"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(getAvatarColor(nickName))
            }
        }
        // Only passed to ImageLoader; the initial view itself fills the whole tile.
        val avatarSize = dp(120)
        wrapper.addView(avatar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 头像图片（摄像头关闭时显示头像图片）
        val avatarImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            setClickable(false)
        }
        wrapper.addView(avatarImage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 如果有头像 URL，加载并显示图片
        if (!headImage.isNullOrBlank()) {
            ImageLoader.loadAvatar(headImage, nickName, avatarImage, avatarSize)
            avatarImage.visibility = View.VISIBLE
            avatar.visibility = View.GONE
        }

        // 名字标签（底部）
        val nameLabel = TextView(context).apply {
            text = nickName
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setBackgroundColor(Color.parseColor("#80000000"))
            setPadding(dp(6), dp(3), dp(6), dp(3))
        }
        wrapper.addView(nameLabel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))


        // Loading 指示器
        val loading = ProgressBar(context).apply {
            // Hidden until showPending is called.
            isIndeterminate = true
            visibility = View.GONE
        }
        val loadingSize = dp(32)
        wrapper.addView(loading, FrameLayout.LayoutParams(loadingSize, loadingSize, Gravity.CENTER))

        // 麦克风状态（右下角）
        val micIcon = ImageView(context).apply {
            // Starts visible showing the mic-on icon until updateMicState is called.
            setImageResource(R.drawable.ic_mic_on)
            visibility = View.VISIBLE
        }
        val iconSize = dp(20)
        wrapper.addView(micIcon, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END or Gravity.BOTTOM).apply {
            setMargins(0, 0, dp(8), dp(4))
        })

        return VideoCell(userId, nickName, headImage, wrapper, renderer, nameLabel, micIcon, avatar, avatarImage, loading)
    }

    /**
     * The click reads onInviteClick when tapped, so a listener set after creation still applies.
     */
    private fun createInviteCell(): FrameLayout {
        val wrapper = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#1A1A1E"))
            setOnClickListener { onInviteClick?.invoke() }
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
        }
        wrapper.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        val icon = ImageView(context).apply {
            setImageResource(R.drawable.ic_invite_member)
            setColorFilter(Color.WHITE)
        }
        val iconSize = dp(48)
        content.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val label = TextView(context).apply {
            text = "点击邀请"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }
        content.addView(label)

        return wrapper
    }

    /**
     * Only the spinner changes; unknown ids are ignored.
     */
    fun showPending(userId: Long) {
        val cell = cells[userId] ?: return
        cell.loadingIndicator.visibility = View.VISIBLE
    }

    fun hidePending(userId: Long) {
        val cell = cells[userId] ?: return
        cell.loadingIndicator.visibility = View.GONE
    }

    /**
     * A given name maps to the same palette entry every time, using the absolute hash modulo the
     * palette size.
     */
    private fun getAvatarColor(name: String): Int {
        val colors = intArrayOf(
            0xFF5B8FF9.toInt(), 0xFF5AD8A6.toInt(), 0xFF5D7092.toInt(),
            0xFFF6BD16.toInt(), 0xFFE86452.toInt(), 0xFF6DC8EC.toInt(),
            0xFF945FB9.toInt(), 0xFFFF9845.toInt()
        )
        val index = Math.abs(name.hashCode()) % colors.size
        return colors[index]
    }

    /**
     * Converts dp to pixels with the display density and truncates; at density 3.0, dp(20) gives
     * 60.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }
}
