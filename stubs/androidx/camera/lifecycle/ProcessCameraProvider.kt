/*
 * STAND-IN for CameraX's ProcessCameraProvider, test and run class path only: the real one finds no
 * camera implementation on the host (Robolectric). It binds use cases to StandInCamera
 * (stubs/androidx/camera/core), the one back camera there. As in CameraX, the lifecycle that binds
 * last gets the camera; the use cases of the one before are unbound.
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
    private var owner: LifecycleOwner? = null
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        if (owner !== this.owner) unbind(*bound.toTypedArray())
        this.owner = owner
        bound += useCases
        return StandInCamera.bind(useCases)
    }

    fun unbind(vararg useCases: UseCase) {
        bound -= useCases.toSet()
        StandInCamera.unbind(useCases)
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
