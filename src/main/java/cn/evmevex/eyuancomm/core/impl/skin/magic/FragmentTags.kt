/*
 * Source-only annotation whose companion holds the three fragment tag strings; they are vars and
 * can be reassigned.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic

@Retention(AnnotationRetention.SOURCE)
annotation class FragmentTags {
    companion object TagHolder {
        var registerTag = "RegisterFragment"
        var chooseLoginTag = "ChooseLoginFragment"
        var launcherTag = "LauncherFragment" //首次快捷登录界面
    }
}
