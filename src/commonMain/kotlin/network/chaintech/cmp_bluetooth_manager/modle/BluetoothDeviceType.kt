/*
 * Device categories named after Android's major classes, UNCATEGORIZED when none applies.
 */
package network.chaintech.cmp_bluetooth_manager.modle

enum class BluetoothDeviceType {
    AUDIO_VIDEO,
    COMPUTER,
    HEALTH,
    IMAGING,
    PHONE,
    TOY,
    WEARABLE,
    NETWORKING,
    MISC,
    PERIPHERAL,
    UNCATEGORIZED
}
