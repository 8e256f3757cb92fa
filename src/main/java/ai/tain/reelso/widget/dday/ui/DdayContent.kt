/*
 * Draws the D-Day home-screen widget with Glance: a rounded, full-size box that opens a deep link
 * when tapped, with either a cropped bitmap under a black overlay or a plain default color as the
 * background. On top of that it shows an empty-state prompt or a counter card. The counter card
 * parses the stored date string, counts the days from it to today including the start day, and
 * lays out a type label, a formatted count and a "since" line. The bitmap decides the background
 * and also sets the text color of the counter card through a boolean flag.
 */
package ai.tain.reelso.widget.dday.ui

import ai.tain.reelso.R
import ai.tain.reelso.widget.common.WidgetColors
import ai.tain.reelso.widget.dday.models.DdayData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * D-Day 위젯 컨텐츠 컴포저블
 */
@Composable
fun DdayWidgetContent(
    data: DdayData?,
    bitmap: Bitmap?,
) {
    val deepLinkUri = "reelso://couple?source=widget&widget_type=dday"

    // The view intent opens the widget deep link. NEW_TASK is needed because the widget starts the
    // activity from outside any activity task, and CLEAR_TOP removes activities stacked above an
    // existing instance of the target.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        this.data = Uri.parse(deepLinkUri)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // Computed once and passed down so the counter card switches to white text only when a photo
    // is drawn behind it.
    val hasBackgroundImage = bitmap != null

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(16.dp)
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 배경 이미지 (전체 크기)
        if (bitmap != null) {
            // Box stacks its children in order, so the image is drawn first and the overlay and
            // content are drawn above it. Crop fills the widget at the cost of trimming the image
            // edges.
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // 배경 불투명도를 위한 어두운 오버레이
            val opacity = data?.backgroundOpacity?.opacity ?: 0.4f
            // The overlay alpha comes from the configured background opacity and is 0.4 when there
            // is no data or no opacity set. A higher value darkens the photo more, which helps the
            // white text stay readable.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = opacity)),
            ) {}
        } else {
            // 기본 배경색
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(WidgetColors.defaultBackgroundColor),
            ) {}
        }

        // 컨텐츠
        if (data == null || data.characterName.isEmpty()) {
            // The empty state is shown when there is no data at all, and also when data exists but
            // its characterName is an empty string.
            EmptyDdayView()
        } else {
            DdayContentView(
                data = data,
                hasBackgroundImage = hasBackgroundImage,
            )
        }
    }
}

/**
 * D-Day 데이터가 없을 때 표시할 빈 상태 뷰
 */
@Composable
fun EmptyDdayView() {
    val context = LocalContext.current
    val size = LocalSize.current
    // Widths of 200dp or less count as small. Larger widgets scale every font by 1.2, so the 24sp
    // heart becomes 28.8sp and the 8sp subtitle becomes 9.6sp.
    val isSmall = size.width <= 200.dp
    val fontScale = if (isSmall) 1.0f else 1.2f

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 하트 아이콘
        Text(
            text = "♥",
            style = TextStyle(
                color = ColorProvider(WidgetColors.heartColor),
                fontSize = (24 * fontScale).sp,
            ),
        )

        Spacer(modifier = GlanceModifier.height(8.dp))

        Text(
            text = context.getString(R.string.dday_empty_title),
            style = TextStyle(
                color = ColorProvider(WidgetColors.defaultTextColor),
                fontSize = (10 * fontScale).sp,
                fontWeight = FontWeight.Medium,
                textAlign = androidx.glance.text.TextAlign.Center,
            ),
        )

        Spacer(modifier = GlanceModifier.height(4.dp))

        Text(
            text = context.getString(R.string.dday_empty_subtitle),
            style = TextStyle(
                color = ColorProvider(WidgetColors.defaultTextColor.copy(alpha = 0.6f)),
                fontSize = (8 * fontScale).sp,
                textAlign = androidx.glance.text.TextAlign.Center,
            ),
        )
    }
}

/**
 * D-Day 데이터가 있을 때 표시할 뷰
 */
@Composable
fun DdayContentView(
    data: DdayData,
    hasBackgroundImage: Boolean = false,
) {
    // startDate is null when the stored string is not in yyyy-MM-dd form, and the day count then
    // falls back to 0.
    val startDate = parseDate(data.ddayDate)
    val dayCount = calculateDayCount(startDate)

    // 텍스트 색상: 배경 이미지 있으면 항상 흰색
    val textColor = if (hasBackgroundImage) Color.White else WidgetColors.defaultTextColor

    // 크기 기반 폰트 계산
    val size = LocalSize.current
    val isSmall = size.width <= 200.dp
    // Larger widgets use a 1.4 scale here, so the 18sp count becomes 25.2sp and the 12sp label
    // becomes 16.8sp.
    val fontScale = if (isSmall) 1.0f else 1.4f

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // D-Day 라벨과 날짜 카운트
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // D-Day 종류 라벨
            Text(
                text = data.ddayTypeLabel,
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = (12 * fontScale).sp,
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
            )

            Spacer(modifier = GlanceModifier.height(2.dp))

            // 날짜 카운트
            Text(
                text = data.dayCountFormat.format(dayCount),
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = (18 * fontScale).sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // The weighted spacer takes up the leftover height, which pins the "since" row to the
        // bottom of the card.
        Spacer(modifier = GlanceModifier.defaultWeight())

        // 날짜 표시
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the date cannot be parsed, the raw stored string is shown as it is, so the user
            // still sees what was saved.
            val dateText = startDate?.let {
                data.dateDisplayFormat.format(it)
            } ?: data.ddayDate

            Text(
                text = "since $dateText",
                style = TextStyle(
                    color = ColorProvider(textColor.copy(alpha = 0.8f)),
                    fontSize = (10 * fontScale).sp,
                ),
            )
        }
    }
}

/**
 * 날짜 문자열을 LocalDate로 파싱
 */
private fun parseDate(dateString: String): LocalDate? {
    // The parse is strict about yyyy-MM-dd. Any parse failure, such as a blank or malformed
    // string, is caught and returned as null rather than thrown into composition.
    return try {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        LocalDate.parse(dateString, formatter)
    } catch (e: Exception) {
        null
    }
}

/**
 * 시작일로부터 오늘까지의 일수 계산 (시작일 포함)
 */
private fun calculateDayCount(startDate: LocalDate?): Long {
    // With no valid start date, the count is 0.
    if (startDate == null) return 0

    return try {
        val today = LocalDate.now()
        // The day count includes the start day. A start of today gives 0 + 1 = 1, yesterday gives
        // 2, and a start three days in the future gives -3 + 1 = -2. "Today" is taken from the
        // system clock in the default time zone.
        ChronoUnit.DAYS.between(startDate, today) + 1
    } catch (e: Exception) {
        0
    }
}
