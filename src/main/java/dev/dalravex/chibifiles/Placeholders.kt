package dev.dalravex.chibifiles

import android.content.Context
import android.content.IntentSender
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Temporary: stand-ins for the parts whose area has not landed yet. Each area's issue removes its
// lines here when it brings the real part into the build.

@Composable
private fun Placeholder(vm: AppVm, title: String) {
    Column(Modifier.fillMaxSize()) { TopBar(title, { vm.back() }) }
}


// media

// apps
@Composable fun AppPermsScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_430))
