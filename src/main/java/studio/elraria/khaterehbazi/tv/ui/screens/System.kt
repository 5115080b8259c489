/*
 * Composable screens and overlays for the app's system states: a centered message page, an update
 * install box, blocker, game-ended and guest-over screens, a reconnect banner, a notice toast, a
 * pause overlay, an exit sheet and a server settings form. MessagePage is the shared layout, and
 * BlockerScreen, GameEndedScreen and GuestOverScreen fill its button slot. Most interactive
 * screens create a FocusRequester, attach it to one element and hand it to AutoFocus, so the D-pad
 * starts from a chosen button. Actions go back to the caller through callbacks. The only local
 * state is in ServerScreen's form fields and in the LaunchedEffect timers that call onNewGame and
 * onDone after a delay.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.normalizeBaseUrl
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.state.Blocker
import studio.elraria.khaterehbazi.tv.state.GuestOver
import studio.elraria.khaterehbazi.tv.state.Notice
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.Brand
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.Ltr
import studio.elraria.khaterehbazi.tv.ui.components.LoadingRecord
import studio.elraria.khaterehbazi.tv.ui.components.QrCode
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.update.UpdateError
import studio.elraria.khaterehbazi.tv.update.UpdateState

/** صفحهٔ ساده‌ی وسط: لوگو + وضعیت دوار (+متن) + دکمه‌ها. */
@Composable
fun MessagePage(
    title: String,
    body: String? = null,
    busy: Boolean = false,
    buttons: @Composable () -> Unit = {},
) {
    // The theme from LocalKb supplies the secondary text color for the body.
    val kb = LocalKb.current
    Page {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The brand header with its 56dp logo is always drawn, whatever the title, so every
            // message page has the same top.
            Brand(stringResource(R.string.app_name), logo = 56.dp)
            Gap(20.dp)
            // When busy is true, a 90dp LoadingRecord sits between the brand and the title, with
            // its own 14dp gap.
            if (busy) {
                LoadingRecord(true, size = 90.dp)
                Gap(14.dp)
            }
            T(title, KbType.xl, FontWeight.Black)
            if (body != null) {
                Gap(8.dp)
                T(body, KbType.md, FontWeight.Bold, kb.text2)
            }
            Gap(20.dp)
            // The buttons slot runs inside a Row spaced 10dp, so callers place buttons side by
            // side and can attach their own focus requesters to them.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { buttons() }
        }
    }
}

/** دکمهٔ نصبِ به‌روزرسانی همراه با پیشرفت، راهنما یا خطا. */
@Composable
fun UpdateBox(state: UpdateState, onInstall: () -> Unit,
              modifier: Modifier = Modifier, big: Boolean = false) {
    // For None the box draws nothing and takes no space, so a modifier or focus requester passed
    // in is never attached.
    if (state is UpdateState.None) return
    val kb = LocalKb.current
    val digits = LocalDigits.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label follows the state: Downloading shows the percent formatted with the
        // LocalDigits digit set, Installing has its own text, and any other state, such as
        // Available, shows the install label.
        val label = when (state) {
            is UpdateState.Downloading ->
                stringResource(R.string.update_downloading, state.percent.fmt(digits))
            is UpdateState.Installing ->
                stringResource(R.string.update_installing)
            else -> stringResource(R.string.update_install)
        }
        // The boolean passed after Kind.Primary is true only for Available, so the button is built
        // differently while downloading or installing. It always uses the download icon.
        KbButton(label, onInstall, Modifier.fillMaxWidth(), Kind.Primary,
            state is UpdateState.Available,
            big, R.drawable.icon_download, true)
        // Only Available carries an error, so err is null in every other state.
        val err = (state as? UpdateState.Available)?.error
        // With no error, a hint shows only while Installing. Each error value maps to its own
        // message: for example, Available with Checksum shows update_error_checksum, while
        // Downloading shows no text under the button.
        val hintRes = when (err) {
            null -> if (state is UpdateState.Installing)
                R.string.update_hint else null
            UpdateError.Network -> R.string.update_error_network
            UpdateError.Checksum -> R.string.update_error_checksum
            UpdateError.Permission -> R.string.update_error_permission
            UpdateError.Install -> R.string.update_error_install
        }
        // Error messages use kb.bad, and the installing hint uses the secondary text color.
        if (hintRes != null) {
            T(stringResource(hintRes), KbType.sm, FontWeight.Bold,
                if (err != null) kb.bad else kb.text2)
        }
    }
}

/** صفحهٔ مسدودکننده: سرورِ در دسترس نیست، دسترسی نیست یا به‌روزرسانیِ اجباری. */
@Composable
fun BlockerScreen(blocker: Blocker, onRetry: () -> Unit, onServer: (() -> Unit)?,
                  update: UpdateState =
                      UpdateState.None,
                  onUpdate: () -> Unit = {}) {
    // One requester serves all three branches, and each branch attaches it to exactly one element.
    val firstFocus = remember { FocusRequester() }
    when (blocker) {
        // Unreachable uses a Hot retry button. The server settings button appears only when
        // onServer is non-null, and the same holds for NotAuthorised.
        Blocker.Unreachable -> MessagePage(
            stringResource(R.string.unreachable_title),
            stringResource(R.string.unreachable_body)
        ) {
            KbButton(stringResource(R.string.retry), onRetry, Modifier.focusRequester(firstFocus), Kind.Hot, big = true)
            if (onServer != null) KbButton(stringResource(R.string.server_settings), onServer, big = true)
        }
        // The NotAuthorised body changes with onServer: with server settings available it shows
        // not_authorised_body, otherwise not_authorised_release.
        Blocker.NotAuthorised -> MessagePage(
            stringResource(R.string.not_authorised_title),
            stringResource(
                if (onServer != null) R.string.not_authorised_body
                else R.string.not_authorised_release
            )
        ) {
            KbButton(stringResource(R.string.retry), onRetry, Modifier.focusRequester(firstFocus), Kind.Primary, big = true)
            if (onServer != null) KbButton(stringResource(R.string.server_settings), onServer, big = true)
        }
        Blocker.UpdateRequired -> MessagePage(
            stringResource(R.string.update_title),
            stringResource(R.string.update_body),
        ) {
            // فوکوسِ اول روی به‌روزرسانی، و اگر نیست روی «تلاش دوباره»
            val noUpdate = update is UpdateState.None
            // The focus target depends on the update state. UpdateBox draws nothing for None, so a
            // requester given to it would have no node. In that case the retry button takes focus,
            // otherwise the 420dp update box does.
            val boxModifier = Modifier.width(420.dp)
            UpdateBox(update, onUpdate,
                if (!noUpdate) boxModifier.focusRequester(firstFocus) else boxModifier, big = true)
            KbButton(stringResource(R.string.retry), onRetry,
                if (noUpdate) Modifier.focusRequester(firstFocus) else Modifier, big = true)
        }
    }
    // به‌روزرسانیِ در دسترس: قرصی پایینِ صفحه
    if (blocker != Blocker.UpdateRequired &&
        update !is UpdateState.None) {
        // For the other blockers, an available update appears as a 420dp box pinned to the bottom
        // center with 27dp padding. It gets no focus requester, so initial focus stays on retry.
        Box(Modifier.fillMaxSize().padding(27.dp), contentAlignment = Alignment.BottomCenter) {
            UpdateBox(update, onUpdate, Modifier.width(420.dp))
        }
    }
    AutoFocus(firstFocus, blocker)
}

/** بنرِ پایینِ «در حالِ اتصالِ مجدد». */
@Composable
fun ReconnectBanner() {
    // The banner colors come from the theme: a hot background with onHot text.
    val kb = LocalKb.current
    // A full-size Box with 27dp bottom padding places the pill at the bottom center above whatever
    // is drawn beneath it.
    Box(Modifier.fillMaxSize().padding(bottom = 27.dp), contentAlignment = Alignment.BottomCenter) {
        // RoundedCornerShape(50) rounds the ends fully into a pill, and the same shape is used for
        // the notice toast.
        Box(
            Modifier.background(kb.hot, RoundedCornerShape(50))
                .padding(horizontal = 22.dp, vertical = 8.dp),
        ) {
            T(stringResource(R.string.reconnecting), KbType.md, FontWeight.Black, kb.onHot)
        }
    }
}

/** مهلتِ (ms) بازگشتِ خودکار از صفحهٔ پایانِ بازی. */
const val ENDED_AUTO_RETURN_MS = 15_000L

/**
 * پایانِ بازی — فقط «بازی جدید». متنِ «میزبان بازی را بست» فقط برای دلیلِ closedByHost.
 *
 * بی‌عملی: پس از autoReturnMs، خودکار onNewGame.
 */
@Composable
fun GameEndedScreen(
    reason: String,
    onNewGame: () -> Unit,
    autoReturnMs: Long = ENDED_AUTO_RETURN_MS,
) {
    // This requester goes to the only button, New Game.
    val focus = remember { FocusRequester() }
    // بک همان «بازی جدید» است.
    BackHandler(onBack = onNewGame)
    // بی‌عملی → پس از مهلت، خودکار «بازی جدید».
    LaunchedEffect(reason) {
        // The timer is keyed on reason, so a new reason restarts the full delay, 15,000 ms by
        // default. If the screen leaves composition first, the coroutine is cancelled and
        // onNewGame is not called from here.
        delay(autoReturnMs)
        onNewGame()
    }
    // Only the exact string closedByHost gets a body. Any other reason shows just the title.
    val body = if (reason == "closedByHost") stringResource(R.string.ended_by_host) else null
    MessagePage(stringResource(R.string.ended_title), body) {
        KbButton(stringResource(R.string.ended_new_game), onNewGame,
            Modifier.focusRequester(focus), Kind.Hot, big = true)
    }
    AutoFocus(focus)
}

/**
 * رفتنِ مهمان: QR، کد (اگر باشد) و دکمهٔ «باشه».
 * بک همان «باشه» است؛ بی‌عملی خودکار خارج نمی‌کند.
 */
@Composable
fun GuestOverScreen(over: GuestOver, onOk: () -> Unit) {
    // Back and the OK button both call onOk, and no timer is started, unlike GameEndedScreen.
    val kb = LocalKb.current
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onOk)
    // متنِ بدنه بسته به داشتنِ کد
    MessagePage(
        stringResource(R.string.guest_over_title),
        stringResource(
            if (over.code != null) R.string.guest_over_body
            else R.string.guest_over_body_plain,
        ),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The QR code encodes over.url at 112dp and is shown whether or not a code exists.
            QrCode(over.url, 112.dp)
            // The code label and value appear only when over.code is non-null, which also picks
            // the body text above.
            over.code?.let { code ->
                Gap(6.dp)
                T(stringResource(R.string.guest_over_code), KbType.md, FontWeight.Bold, kb.text2)
                Ltr {
                    // The code is split into groups of four joined by spaces. For example,
                    // ABCD1234XY becomes ABCD 1234 XY, and the last group may be shorter.
                    T(code.chunked(4).joinToString(" "), KbType.lg, FontWeight.Black)
                }
            }
            Gap(10.dp)
            KbButton(stringResource(R.string.guest_over_ok), onOk, Modifier.focusRequester(focus), Kind.Hot, big = true)
        }
    }
    AutoFocus(focus)
}

/** اعلانِ کوتاهِ بالای صفحه؛ پس از ۴ ثانیه onDone. */
@Composable
fun NoticeToast(notice: Notice, onDone: (Long) -> Unit) {
    val kb = LocalKb.current
    // The effect is keyed on notice.id, so a new notice restarts the 4000 ms wait. onDone receives
    // the id the timer started for, so the caller can tell which notice expired.
    LaunchedEffect(notice.id) {
        delay(4000)
        onDone(notice.id)
    }
    Box(Modifier.fillMaxSize().padding(top = 27.dp), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier.background(kb.surface2, RoundedCornerShape(50))
                .padding(horizontal = 22.dp, vertical = 8.dp),
        ) {
            // The toast text comes from errorText applied to notice.code, on the theme's surface2
            // pill at the top.
            T(errorText(notice.code), KbType.md, FontWeight.Black)
        }
    }
}

/**
 * توقف: لایهٔ تمام‌صفحه با دکمهٔ «ادامهٔ بازی».
 * بک onBack را صدا می‌زند؛ کلیکِ بیرون نادیده گرفته می‌شود.
 */
@Composable
fun PausedOverlay(onResume: () -> Unit, onBack: () -> Unit) {
    val kb = LocalKb.current
    val focus = remember { FocusRequester() }
    // Back reaches onBack through onDismissRequest, and outside clicks are ignored. Turning off
    // usePlatformDefaultWidth lets the inner Box fill the whole screen.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnClickOutside = false, usePlatformDefaultWidth = false,
        ),
    ) {
        // The scrim is the theme's deep950 at 72% alpha, centered over the game.
        Box(Modifier.fillMaxSize().background(kb.deep950.copy(alpha = 0.72f)),
            contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The title uses a fixed color literal instead of a theme color.
                T(stringResource(R.string.paused_title), KbType.xxl, FontWeight.Black, Color(0xFFFCF8EF))
                Gap(16.dp)
                KbButton(stringResource(R.string.resume_game), onResume, Modifier.focusRequester(focus), Kind.Hot, big = true)
            }
        }
        // AutoFocus is called inside the Dialog content because the dialog has its own window and
        // focus tree.
        AutoFocus(focus)
    }
}

/**
 * خروج: ماندن، ترکِ بازی یا پایانِ بازی.
 */
@Composable
fun ExitDialog(onEnd: () -> Unit, onLeave: () -> Unit, onStay: () -> Unit) {
    val kb = LocalKb.current
    val focus = remember { FocusRequester() }
    // Dismissing the sheet calls onStay, the same action as the Stay button.
    Sheet(onDismiss = onStay, width = 620.dp) {
        T(stringResource(R.string.exit_title), KbType.xl, FontWeight.Black)
        Gap(6.dp)
        T(stringResource(R.string.exit_body), KbType.md, FontWeight.Bold, kb.text2)
        Gap(16.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Initial focus goes to Stay, the option that changes nothing. Leave comes next, and
            // End is last in the Ghost style.
            KbButton(stringResource(R.string.exit_stay), onStay, Modifier.focusRequester(focus), Kind.Primary, big = true)
            KbButton(stringResource(R.string.exit_leave), onLeave, big = true)
            KbButton(stringResource(R.string.exit_end), onEnd, kind = Kind.Ghost, big = true)
        }
        AutoFocus(focus)
    }
}

/**
 * تنظیمِ نشانی و کلیدِ سرور.
 */
@Composable
fun ServerScreen(
    currentUrl: String, defaultUrl: String, hasKeyOverride: Boolean,
    allowDemo: Boolean,
    onSave: (url: String, key: String?) -> Unit, onReset: () -> Unit,
    onDemo: () -> Unit,
    // دکمه‌های آزمایشِ خطا/کرش؛ null = پنهان.
    onTestError: ((fatal: Boolean) -> Unit)? = null,
    onClose: () -> Unit,
) {
    val kb = LocalKb.current
    // در حالتِ «demo» فیلد با نشانیِ پیش‌فرض پر می‌شود.
    var url by remember { mutableStateOf(if (currentUrl == "demo") defaultUrl else currentUrl) }
    // The key field always starts empty. hasKeyOverride only swaps the placeholder to dots.
    var key by remember { mutableStateOf("") }
    // The bad flag is set by save when the address does not normalize and is cleared on any edit
    // of the address.
    var bad by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onClose)
    AutoFocus(focus)
    Page {
        T(stringResource(R.string.server_title), KbType.xl, FontWeight.Black)
        Ltr {
            // This line shows currentUrl as stored, including demo, even though the field shows
            // defaultUrl in that case.
            T(
                stringResource(R.string.server_now, currentUrl),
                KbType.sm, FontWeight.Bold, kb.text2,
            )
        }
        Gap(14.dp)
        T(stringResource(R.string.server_address), KbType.sm, FontWeight.ExtraBold, kb.text2)
        TextInput(
            value = url, onValue = { url = it; bad = false },
            placeholder = defaultUrl, modifier = Modifier.width(520.dp), ltr = true,
        )
        if (bad) {
            T(stringResource(R.string.server_bad_address), KbType.sm, FontWeight.Bold, kb.bad)
        }
        Gap(10.dp)
        T(stringResource(R.string.server_key), KbType.sm, FontWeight.ExtraBold, kb.text2)
        TextInput(
            value = key, onValue = { key = it },
            placeholder = if (hasKeyOverride) "••••••" else stringResource(R.string.server_key_hint),
            modifier = Modifier.width(520.dp), ltr = true,
        )
        Gap(18.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Demo names pass unchanged only when allowDemo is true. For example, with allowDemo
            // false, demo goes through normalizeBaseUrl like any address. A null result marks the
            // field bad and nothing is saved.
            val save: () -> Unit = {
                // با allowDemo نام‌های demo بی‌تغییر ذخیره می‌شوند؛ بقیه نرمال‌سازی می‌شوند.
                val u = url.trim()
                val baseUrl = if (allowDemo && u in setOf("demo", "demo-full", "demo-scenes")) u
                    else normalizeBaseUrl(url)
                if (baseUrl == null) {
                    bad = true
                } else {
                    // The key is trimmed, and a blank entry such as spaces is passed as null.
                    onSave(baseUrl, key.trim().ifEmpty { null })
                }
            }
            // Save holds the initial focus requested by the AutoFocus call above.
            KbButton(stringResource(R.string.server_save), save, Modifier.focusRequester(focus), Kind.Primary, big = true)
            // Reset calls onReset directly and leaves the local url and key fields as they are.
            KbButton(stringResource(R.string.server_reset), onReset, big = true)
            // «حالت آزمایشی» فقط با allowDemo.
            if (allowDemo) KbButton(stringResource(R.string.server_demo), onDemo, big = true)
            KbButton(stringResource(R.string.cancel), onClose, kind = Kind.Ghost, big = true)
        }
        if (onTestError != null) {
            Gap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // remember(onTestError) keeps each wrapper lambda the same across recompositions
                // until onTestError changes. Test error passes false and test crash passes true.
                KbButton(stringResource(R.string.server_test_error),
                    remember(onTestError) { { onTestError(false) } }, kind = Kind.Ghost)
                KbButton(stringResource(R.string.server_test_crash),
                    remember(onTestError) { { onTestError(true) } }, kind = Kind.Ghost)
            }
        }
    }
}
