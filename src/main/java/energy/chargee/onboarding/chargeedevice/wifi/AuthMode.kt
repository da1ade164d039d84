/*
 * Lists the Wi-Fi security modes a network may use, from open through WPA3.
 */
package energy.chargee.onboarding.chargeedevice.wifi

enum class AuthMode {
    Open,
    Wep,
    WpaPsk,
    Wpa2Psk,
    WpaWpa2Psk,
    Wpa2Enterprise,
    Wpa3Psk,
    Wpa2Wpa3Psk
}
