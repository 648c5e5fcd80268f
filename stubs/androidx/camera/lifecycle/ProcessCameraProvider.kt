/*
 * STAND-IN for CameraX's ProcessCameraProvider, test and run class path only: the real one finds no
 * camera implementation on the host (Robolectric). It binds use cases to StandInCamera
 * (stubs/androidx/camera/core), the one back camera there.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        StandInCamera.bind(useCases)

    fun unbind(vararg useCases: UseCase) = StandInCamera.unbind(useCases)

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
