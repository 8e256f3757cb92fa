/*
 * Zero-argument callback that, when invoked, sets the shared selection state to its bound
 * anniversary.
 */
package ai.tain.reelso.widget.dday

import androidx.compose.runtime.MutableState

private class SelectAnniversaryAction(
    val anniversary: AnniversaryData,
    val selectedAnniversary: MutableState<AnniversaryData?>,
) : () -> Unit {
    override fun invoke() {
        selectedAnniversary.value = anniversary
    }
}
