package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

/** 앱 정보 카드 — 버전+업데이트(UpdateCard) */
@Composable
internal fun LazyItemScope.SettingsCardItem(pal: Pal) = SettingsCard {
    // The version is a literal string, not read from build config; the appVersion tag lets UI
    // tests find it.
    Text("ChibiFiles 1.6.6", color = pal.text, fontSize = 16.sp, modifier = Modifier.testTag("appVersion"))
    Text(T.s(R.string.s_546), color = pal.sub, fontSize = 13.sp)
    UpdateCard()
}
