/*
 * Builds the Glance rows for the recent chats widget, one per character. Each row makes a
 * deep-link intent to that character's chat thread and picks a display name from the name setting.
 * It then draws a 32 dp profile image or an initial placeholder, followed by the name. The medium
 * variant also pushes a relation label badge to the right edge. Rounded corners come from
 * cornerRadius only on API 31 and above; older devices get drawable backgrounds chosen by theme
 * instead. No state is shared, and every call works only from its arguments.
 */
package ai.tain.reelso.widget.recentchats.ui

import ai.tain.reelso.R
import ai.tain.reelso.widget.common.NameDisplayOption
import ai.tain.reelso.widget.common.RecentChatsTheme
import ai.tain.reelso.widget.recentchats.models.RecentChatCharacter
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.Image
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlin.text.take

/**
 * cornerRadius는 API 31 이상에서만 지원됨
 */
private fun supportsCornerRadius(): Boolean {
    // VERSION_CODES.S is API 31. The check runs on every composition, and both the badge and the
    // placeholder branch on it.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}

/**
 * Small Widget용 캐릭터 아이템
 * 수평 레이아웃: 프로필 이미지 + 이름
 */
@Composable
fun SmallCharacterItem(
    character: RecentChatCharacter,
    theme: RecentChatsTheme,
    bitmap: Bitmap?,
    nameDisplay: NameDisplayOption = NameDisplayOption.CHARACTER_NAME
) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("reelso://chatbot/${character.threadId}?source=widget&widget_type=recent_chats")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // The nameDisplay default is CHARACTER_NAME, so callers that pass nothing show the character's
    // own name.
    val displayName = getDisplayName(character, nameDisplay)

    // The clickable modifier sits on the full-width row, so a tap anywhere on the row, not just on
    // the text, opens the thread.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(intent)),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 프로필 이미지
        CharacterProfileImage(
            character = character,
            bitmap = bitmap,
            size = 32
        )

        // This fixed 10 dp gap separates the 32 dp image from the single-line bold name.
        Spacer(modifier = GlanceModifier.width(10.dp))

        // 이름 (설정에 따른 표시명)
        Text(
            text = displayName,
            style = TextStyle(
                color = ColorProvider(theme.textColor),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}

/**
 * Medium/Large Widget용 캐릭터 아이템
 * 수평 레이아웃: 프로필 이미지 + 이름/관계 라벨
 */
@Composable
fun MediumCharacterItem(
    character: RecentChatCharacter,
    theme: RecentChatsTheme,
    bitmap: Bitmap?,
    nameDisplay: NameDisplayOption = NameDisplayOption.CHARACTER_NAME
) {
    // This intent is built the same way as in SmallCharacterItem, so both sizes open the same
    // thread screen.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("reelso://chatbot/${character.threadId}?source=widget&widget_type=recent_chats")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // The same name rule applies here, so small and medium rows agree for a given setting.
    val displayName = getDisplayName(character, nameDisplay)

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(intent)),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 프로필 이미지
        CharacterProfileImage(
            character = character,
            bitmap = bitmap,
            size = 32
        )

        Spacer(modifier = GlanceModifier.width(10.dp))

        // 이름 (설정에 따른 표시명)
        Text(
            text = displayName,
            style = TextStyle(
                color = ColorProvider(theme.textColor),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )

        // The weighted spacer takes all leftover width, which places the badge at the row's right
        // end. When there is no badge, it simply fills the rest of the row.
        Spacer(modifier = GlanceModifier.defaultWeight())

        // 관계 라벨 배지
        if (character.relationLabel.isNotEmpty()) {
            // An empty relationLabel shows no badge at all. Otherwise the rounded box is used on
            // API 31+, and a themed drawable background is used below it.
            if (supportsCornerRadius()) {
                // API 31+: cornerRadius 사용
                Box(
                    modifier = GlanceModifier
                        .background(theme.badgeColor)
                        .cornerRadius(16.dp)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The badge text uses the theme's text colour on the theme's badge colour,
                    // with 16 dp corners and 10 by 4 dp padding.
                    Text(
                        text = character.relationLabel,
                        style = TextStyle(
                            color = ColorProvider(theme.textColor),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }
            } else {
                // API 31 미만: 테마별 배지 드로어블 사용
                Box(
                    modifier = GlanceModifier
                        .background(ImageProvider(getBadgeDrawable(theme)))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The padding matches the API 31+ branch, so the badge size stays the same.
                    // Only its shape comes from the drawable that getBadgeDrawable picks for the
                    // theme.
                    Text(
                        text = character.relationLabel,
                        style = TextStyle(
                            color = ColorProvider(theme.textColor),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * 캐릭터 프로필 이미지 컴포저블
 * Android API 31+ (Android 12+)에서만 cornerRadius를 지원하므로
 * 버전별로 다른 구현을 사용
 */
@Composable
fun CharacterProfileImage(
    character: RecentChatCharacter,
    bitmap: Bitmap?,
    size: Int
) {
    // size is taken as dp and also drives the derived values. With size 32, the corner radius is
    // 32/2 = 16 dp, which makes a circle. The initial's font is 32/3 = 10 sp, because integer
    // division truncates.
    val sizeDp = size.dp

    // A loaded bitmap is drawn with ContentScale.Fit inside a size-by-size box. A null bitmap
    // falls through to a placeholder showing the name's first character.
    if (bitmap != null) {
        // 이미지 로드된 경우
        Image(
            provider = ImageProvider(bitmap),
            contentDescription = character.name,
            modifier = GlanceModifier.size(sizeDp),
            contentScale = ContentScale.Fit
        )
    } else {
        // 플레이스홀더 표시
        if (supportsCornerRadius()) {
            // API 31+: cornerRadius 사용 가능
            Box(
                modifier = GlanceModifier
                    .size(sizeDp)
                    .background(Color(0xFFE0E0E0))
                    .cornerRadius((size / 2).dp),
                contentAlignment = Alignment.Center
            ) {
                // take(1) yields the first character, or an empty string when the name is empty,
                // and it does not throw.
                Text(
                    text = character.name.take(1),
                    style = TextStyle(
                        color = ColorProvider(Color.Gray),
                        fontSize = (size / 3).sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        } else {
            // API 31 미만: 플레이스홀더 드로어블 배경 사용
            Box(
                modifier = GlanceModifier
                    .size(sizeDp)
                    .background(ImageProvider(R.drawable.widget_profile_placeholder)),
                contentAlignment = Alignment.Center
            ) {
                // Here the rounding comes only from the placeholder drawable, since no
                // cornerRadius is applied below API 31.
                Text(
                    text = character.name.take(1),
                    style = TextStyle(
                        color = ColorProvider(Color.Gray),
                        fontSize = (size / 3).sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

/**
 * 테마별 배지 드로어블 반환
 */
private fun getBadgeDrawable(theme: RecentChatsTheme): Int {
    // This when is used as an expression, so it must cover every RecentChatsTheme value. Adding a
    // theme makes this fail to compile until it gets a badge drawable.
    return when (theme) {
        RecentChatsTheme.PRIMARY -> R.drawable.widget_badge_primary
        RecentChatsTheme.BLACK -> R.drawable.widget_badge_black
        RecentChatsTheme.BROWN -> R.drawable.widget_badge_brown
        RecentChatsTheme.GREEN -> R.drawable.widget_badge_green
    }
}

/**
 * 캐릭터 표시 이름 반환 (설정에 따라 분기)
 */
private fun getDisplayName(
    character: RecentChatCharacter,
    nameDisplay: NameDisplayOption
): String {
    // CHAT_ROOM_NAME falls back to the character name only when chatRoomName is null. An empty
    // string is returned as it is.
    return when (nameDisplay) {
        NameDisplayOption.CHARACTER_NAME -> character.name
        NameDisplayOption.CHAT_ROOM_NAME -> character.chatRoomName ?: character.name
    }
}
