/*
 * Builds the login screen: a globe and title in the middle and sign-in buttons at the bottom, on
 * one scrollable column that fills at least the screen height. The screen does no authentication
 * itself. Each button hands control to a callback from the caller, and the caller's loading flag
 * disables every button and field while a request runs. A hidden email/password form appears after
 * repeated taps on the globe. Its text stays in state local to LoginScreen and reaches
 * onServiceLogin only when the user submits.
 */
package com.zenronix.connectapp.ui.login

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronix.connectapp.data.auth.AuthConfig
import com.zenronix.connectapp.ui.components.AppBackground
import com.zenronix.connectapp.ui.home.ServerGlobe
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

/**
 * Brand colours used by the provider buttons below: telegramBlue is the text and border of the
 * Telegram button, and googleText and googleBorder style the Google button, whose border is drawn
 * at 55% alpha.
 */
val telegramBlue = Color(0xFF2AABEE)
val yandexRed = Color(0xFFFC3F1D)
val googleText = Color(0xFF1F1F1F)
val googleBorder = Color(0xFF747775)

/**
 * Keeps only UI state; the result of a sign-in arrives through the loading flag the caller passes
 * back in.
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    onTelegram: () -> Unit,
    onApple: () -> Unit,
    onGoogle: () -> Unit,
    onYandex: () -> Unit,
    onServiceLogin: (String, String) -> Unit,
) {
    // Counts globe taps. Like the other values here, it is held with remember, so it resets when
    // this composable leaves composition.
    var globeTaps by remember { mutableIntStateOf(0) }
    var serviceFormVisible by remember { mutableStateOf(false) }
    // The service form's text lives here, not in ServiceLoginForm, so onSubmit can read both
    // values.
    var serviceEmail by remember { mutableStateOf("") }
    var servicePassword by remember { mutableStateOf("") }
    // Shared with the globe's clickable and collected nowhere else, so the globe shows no pressed
    // feedback.
    val source = remember { MutableInteractionSource() }
    // When the form opens, the globe shrinks from 120dp to 84dp, leaving 36dp more height for the
    // fields.
    val globeSize = if (serviceFormVisible) 84.dp else 120.dp

    AppBackground {
        // imePadding lowers maxHeight while the keyboard is open, so the minimum column height
        // below tracks the space that is still visible.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // heightIn(min = maxHeight) makes the column at least one screen tall, so SpaceBetween
            // can pin the buttons to the bottom. Once the form and keyboard push the content past
            // that height, verticalScroll lets it scroll.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An empty top item for SpaceBetween. With three children, the globe group sits
                // between the top edge and the bottom-aligned button group.
                Spacer(Modifier.height(0.dp))

                Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    ServerGlobe(
                        showLocation = false,
                        modifier = Modifier.size(globeSize).clickable(
                            interactionSource = source,
                            indication = null,
                            onClick = {
                                // Ten taps on the globe reveal the service login form.
                                if (!serviceFormVisible) {
                                    // The counter only grows while the form is hidden. After the
                                    // threshold is reached, further taps do nothing and the form
                                    // stays open.
                                    globeTaps++
                                    if (globeTaps >= ServiceLogin.TAP_THRESHOLD) serviceFormVisible = true
                                }
                            },
                        ),
                    )
                    Text("connect", color = AppColors.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = AppFont.onest)
                    Text(
                        "Войдите, чтобы получить список серверов под вашу подписку.",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = AppColors.muted,
                        fontSize = 16.sp,
                        fontFamily = AppFont.onest,
                        textAlign = TextAlign.Center,
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The Telegram button is shown unconditionally. While loading, its label
                    // changes and it is disabled.
                    BrandButton(
                        text = if (loading) "Подключаемся…" else "Войти через Telegram",
                        backgroundColor = Color.White,
                        textColor = telegramBlue,
                        borderColor = telegramBlue,
                        enabled = !loading,
                        icon = {},
                        onClick = onTelegram,
                    )

                    // The divider appears only when at least one other provider is configured, so
                    // a Telegram-only screen has no divider.
                    if (AuthConfig.appleConfigured || AuthConfig.googleConfigured || AuthConfig.yandexConfigured) {
                        OrDivider()
                    }
                    if (AuthConfig.appleConfigured) {
                        // Positional arguments follow BrandButton's order: text, background, text
                        // colour, border (null means none), enabled, icon, onClick.
                        BrandButton("Войти через Apple", Color.Black, Color.White, null, !loading, {}, onApple)
                    }
                    if (AuthConfig.googleConfigured) {
                        BrandButton("Войти через Google", Color.White, googleText, googleBorder.copy(alpha = 0.55f), !loading, {}, onGoogle)
                    }
                    if (AuthConfig.yandexConfigured) {
                        BrandButton("Войти с Яндекс ID", Color.Black, Color.White, null, !loading, {}, onYandex)
                    }

                    if (serviceFormVisible) {
                        // onSubmit reads the two state values when tapped, so it sends what the
                        // fields show at that moment.
                        ServiceLoginForm(
                            email = serviceEmail,
                            password = servicePassword,
                            loading = loading,
                            onEmailChange = { serviceEmail = it },
                            onPasswordChange = { servicePassword = it },
                            onSubmit = { onServiceLogin(serviceEmail, servicePassword) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stateless form: it draws the values it is given and reports edits and submission through its
 * callbacks.
 */
@Composable
fun ServiceLoginForm(
    email: String,
    password: String,
    loading: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // One colour set is shared by both fields so they look the same in the focused and unfocused
    // states.
    val textColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = AppColors.ink,
        unfocusedTextColor = AppColors.ink,
        cursorColor = AppColors.accent,
        focusedBorderColor = AppColors.accent,
        unfocusedBorderColor = AppColors.muted.copy(alpha = 0.5f),
        focusedLabelColor = AppColors.accent,
        unfocusedLabelColor = AppColors.muted,
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = textColors,
        )
        // PasswordVisualTransformation only masks the display; onPasswordChange still receives the
        // plain text.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = textColors,
        )
        // Submission needs both conditions: no request running, and ServiceLogin.canSubmit
        // accepting the current email and password. The fields are disabled during loading too, so
        // the values cannot change while a request runs.
        val canSubmit = !loading && ServiceLogin.canSubmit(email, password)
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent, contentColor = Color.White),
        ) { Text("Войти") }
    }
}

/**
 * Both lines take weight 1f, so they split the width left after the label and spacing equally.
 */
@Composable
fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f).height(1.dp).background(AppColors.muted.copy(alpha = 0.35f)))
        Text("или", color = AppColors.muted, fontSize = 13.sp, fontFamily = AppFont.onest)
        Box(modifier = Modifier.weight(1f).height(1.dp).background(AppColors.muted.copy(alpha = 0.35f)))
    }
}

/**
 * A custom button built from a Row in place of Material Button. Pressing it shrinks it and
 * lightens its fill, with no ripple.
 */
@Composable
private fun BrandButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color?,
    enabled: Boolean,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source the clickable below emits into. It
    // drives both the scale and the background alpha.
    val pressed = interaction.collectIsPressedAsState().value
    // Pressing animates the scale from 1 to 0.985 over 180 ms, so a 54dp-tall button draws about
    // 53.2dp tall; releasing animates it back.
    val pressScale by animateFloatAsState(if (pressed) 0.985f else 1f, tween(180), label = "scale")
    // Modifier order matters. scale and alpha come before background and border, so they also
    // affect the fill, the border and the Row's content. A disabled button is drawn at 60%
    // opacity. The border is drawn over the fill, and the clickable covers the full 54dp area.
    val clickable = Modifier
        .fillMaxWidth()
        .height(54.dp)
        .scale(pressScale)
        .alpha(if (enabled) 1f else 0.6f)
        .background(backgroundColor.copy(alpha = if (pressed) 0.85f else 1f), shape)
        .then(borderColor?.let { Modifier.border(1.5.dp, it, shape) } ?: Modifier)
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)

    // Contents are centred horizontally as one group: icon, a 10dp gap, then the label.
    Row(modifier = clickable, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        icon()
        // The gap is added even when icon draws nothing, as with every call in LoginScreen, so the
        // label sits 10dp after an empty slot.
        Spacer(Modifier.size(10.dp))
        Text(text, color = textColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont.onest)
    }
}
