package com.zalvefen.app.service

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.PowerManager
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.zalvefen.app.data.AiAction
import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.data.RunUiState
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.ui.ChatApi
import com.zalvefen.app.ui.sageDeep
import com.zalvefen.app.util.SystemStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs the automation loop: screenshot, ask the model for one action, perform it, wait, repeat,
 * until done, maxSteps, a stop or an error. The screens observe [state] and [RunLog].
 */
object AutomationController {
    private const val LEAVE_APP_POLL_MS = 1000L

    private val _state = MutableStateFlow(RunUiState())
    val state: StateFlow<RunUiState> = _state.asStateFlow()

    private val scope = MainScope()
    private var job: Job? = null
    private var overlay: TextView? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /** Starts a run when idle and stops the one that is running. */
    fun toggle(context: Context) {
        if (_state.value.running) finish(LogLevel.INFO, "已手动停止运行") else start(context.applicationContext)
    }

    /** mm:ss from the run's start to now while running, or to its end; 00:00 before any run. */
    fun elapsedText(): String {
        val s = _state.value
        if (s.startedAt == 0L) return "00:00"
        val end = if (s.running) System.currentTimeMillis() else s.finishedAt
        val seconds = ((end - s.startedAt) / 1000).coerceAtLeast(0)
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun start(context: Context) {
        val service = MilkyAccessibilityService.instance
        if (service == null) {
            val message = "无障碍服务未连接，请先在系统设置中开启"
            update { it.copy(lastError = message) }
            RunLog.add(LogLevel.ERROR, message)
            return
        }
        val maxSteps = SettingsStore.maxSteps
        _state.value = RunUiState(running = true, maxSteps = maxSteps, statusText = "准备开始", startedAt = System.currentTimeMillis())
        RunLog.add(LogLevel.INFO, "开始运行：${SettingsStore.currentPreset().name}，最多 $maxSteps 步")
        showOverlay(context)
        if (SettingsStore.keepAwake) keepScreenOn(context)
        job = scope.launch { loop(service, maxSteps) }
    }

    private suspend fun loop(service: MilkyAccessibilityService, maxSteps: Int) {
        try {
            var step = 0
            while (step < maxSteps) {
                // Screenshots begin only once the user has left this app for the target page.
                if (service.ownAppActive()) {
                    update { it.copy(statusText = "请切换到目标页面，离开本应用后开始截屏") }
                    delay(LEAVE_APP_POLL_MS)
                    continue
                }
                step++
                update { it.copy(step = step, statusText = "第 $step 步：识别屏幕中") }
                val action = ChatApi.nextAction(service.screenshot())
                RunLog.add(LogLevel.AI, action.reason.ifBlank { action.action })
                update { it.copy(lastReason = action.reason) }
                if (action.action == "done") {
                    finish(LogLevel.SUCCESS, "任务完成：" + action.reason.ifBlank { "模型判断已完成" })
                    return
                }
                val done = perform(service, action)
                RunLog.add(LogLevel.ACTION, done)
                update { it.copy(lastAction = done, statusText = "第 $step 步：$done") }
                delay(SettingsStore.intervalMs)
            }
            finish(LogLevel.INFO, "已达到最大步数 $maxSteps，运行结束")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: e.javaClass.simpleName
            update { it.copy(lastError = message) }
            finish(LogLevel.ERROR, "运行出错：$message")
        }
    }

    /** Performs one action on the service, with x and y given as fractions of the screen. */
    internal suspend fun perform(service: MilkyAccessibilityService, action: AiAction): String {
        val (width, height) = service.screenSize()
        val x = (action.x * width).toFloat()
        val y = (action.y * height).toFloat()
        return when (action.action) {
            "tap" -> {
                check(service.tap(x, y)) { "点击手势没有被系统接受" }
                "点击 (${x.toInt()}, ${y.toInt()})"
            }
            "swipe" -> {
                val x2 = (action.x2 * width).toFloat()
                val y2 = (action.y2 * height).toFloat()
                check(service.swipe(x, y, x2, y2)) { "滑动手势没有被系统接受" }
                "滑动 (${x.toInt()}, ${y.toInt()}) → (${x2.toInt()}, ${y2.toInt()})"
            }
            "input_text" -> {
                check(service.inputText(action.text)) { "没有找到获得焦点的输入框" }
                "输入：${action.text}"
            }
            "wait" -> {
                delay(action.ms)
                "等待 ${action.ms} ms"
            }
            "done" -> "完成"
            else -> error("未知动作：${action.action}")
        }
    }

    private fun finish(level: LogLevel, message: String) {
        job?.cancel()
        job = null
        update { it.copy(running = false, statusText = message, finishedAt = System.currentTimeMillis()) }
        RunLog.add(level, message)
        overlay?.let { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlay = null
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    private fun update(change: (RunUiState) -> RunUiState) {
        _state.value = change(_state.value)
        overlay?.text = _state.value.statusText
    }

    private fun showOverlay(context: Context) {
        if (!SettingsStore.overlayEnabled || !SystemStatus.overlayGranted(context)) return
        val view = TextView(context).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(sageDeep.copy(alpha = 0.8f).toArgb())
            setPadding(24, 12, 24, 12)
            textSize = 12f
            text = _state.value.statusText
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            y = 120
        }
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        overlay = view
    }

    @Suppress("DEPRECATION")
    private fun keepScreenOn(context: Context) {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "milky:run").apply { acquire() }
    }
}
