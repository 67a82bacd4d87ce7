package unnamed

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus: events are delivered to subscribers registered on the default EventBus.
 */
object Events {
    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }
}
