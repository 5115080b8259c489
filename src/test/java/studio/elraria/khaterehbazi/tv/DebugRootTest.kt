package studio.elraria.khaterehbazi.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvTestRig.TV)
class DebugRootTest {
    @Test fun lobby() {
        val rig = TvTestRig("demo")
        rig.skipSplash()
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rig.waitFor("lobby") { rig.shows(rig.string(R.string.lobby_start)) }
        rig.idle(3000)
        println("ROOM " + rig.vm.controller.ui.value.room?.state?.players)
        rig.nodes().forEach { println("NODE ${it.id} parent=${it.parent?.id} ${it.boundsInRoot} ${it.config.getOrNull(SemanticsProperties.Text)}") }
        rig.close()
    }
}
