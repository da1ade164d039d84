package energy.chargee.data.smartmeter.models

/** [connectionType] is null while the meter's connection type is not known. */
data class SmartMeter(val connectionType: String?)
