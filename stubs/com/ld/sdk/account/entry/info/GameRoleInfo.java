/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk.account.entry.info;

public class GameRoleInfo {
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleType;
    public String level;
    public String money;
    public String partyName;
    public int vipLevel;
    public int powerNum;

    @Override
    public String toString() {
        return "GameRoleInfo(serverId=" + serverId + ", serverName=" + serverName + ", roleId=" + roleId
                + ", roleName=" + roleName + ", roleType=" + roleType + ", level=" + level + ", money=" + money
                + ", partyName=" + partyName + ", vipLevel=" + vipLevel + ", powerNum=" + powerNum + ")";
    }
}
