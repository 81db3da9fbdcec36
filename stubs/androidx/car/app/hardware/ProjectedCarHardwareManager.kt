// Stand-in for the car's hardware on a phone projecting to a car. The artifact that supplies this
// class (androidx.car.app:app-projected) is not served, and the car itself is not had here.
// CarInfo keeps the speed listeners; feedSpeed hands them a speed on their executors. The rest of
// CarInfo reports nothing.
package androidx.car.app.hardware

import androidx.car.app.CarContext
import androidx.car.app.HostDispatcher
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.EnergyLevel
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.hardware.info.EvStatus
import androidx.car.app.hardware.info.Mileage
import androidx.car.app.hardware.info.Model
import androidx.car.app.hardware.info.Speed
import androidx.car.app.hardware.info.TollCard
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class ProjectedCarHardwareManager(
    carContext: CarContext,
    hostDispatcher: HostDispatcher
) : CarHardwareManager {

    private val speedListeners = ConcurrentHashMap<OnCarDataAvailableListener<Speed>, Executor>()

    private val info = object : CarInfo {
        override fun addSpeedListener(executor: Executor, listener: OnCarDataAvailableListener<Speed>) {
            speedListeners[listener] = executor
        }

        override fun removeSpeedListener(listener: OnCarDataAvailableListener<Speed>) {
            speedListeners.remove(listener)
        }

        override fun fetchModel(executor: Executor, listener: OnCarDataAvailableListener<Model>) {}
        override fun fetchEnergyProfile(executor: Executor, listener: OnCarDataAvailableListener<EnergyProfile>) {}
        override fun addTollListener(executor: Executor, listener: OnCarDataAvailableListener<TollCard>) {}
        override fun removeTollListener(listener: OnCarDataAvailableListener<TollCard>) {}
        override fun addEnergyLevelListener(executor: Executor, listener: OnCarDataAvailableListener<EnergyLevel>) {}
        override fun removeEnergyLevelListener(listener: OnCarDataAvailableListener<EnergyLevel>) {}
        override fun addMileageListener(executor: Executor, listener: OnCarDataAvailableListener<Mileage>) {}
        override fun removeMileageListener(listener: OnCarDataAvailableListener<Mileage>) {}
        override fun addEvStatusListener(executor: Executor, listener: OnCarDataAvailableListener<EvStatus>) {}
        override fun removeEvStatusListener(listener: OnCarDataAvailableListener<EvStatus>) {}
    }

    override fun getCarInfo(): CarInfo = info

    /** Hands the car's speed to every registered speed listener on its executor. */
    fun feedSpeed(speed: Speed) {
        speedListeners.forEach { (listener, executor) -> executor.execute { listener.onCarDataAvailable(speed) } }
    }
}
