/*
 * Immutable holder of invite data whose equals, hashCode and toString cover all eight fields in
 * the same order. equals and hashCode call methods on inviteCode, shareUrl and rules directly, so
 * a null in any of them makes those calls throw NullPointerException.
 */
package com.github.kr328.clash.jisu.api;

import java.util.ArrayList;

/**
 * 邀请信息：邀请码、分享链接、邀请人数、奖励与规则。
 */
public final class InviteInfo {
    public final boolean bound;
    public final int inviteCount;
    public final String inviteCode;
    public final String shareUrl;
    public final int rewardMinutes;
    public final int lifetimeThreshold;
    public final boolean rewardClaimed;
    /**
     * Raw list stored as given; later changes to it change equals and hashCode, and equality
     * compares its elements in order.
     */
    public final ArrayList rules;

    public InviteInfo(boolean bound, int inviteCount, String inviteCode, String shareUrl, int rewardMinutes,
            int lifetimeThreshold, boolean rewardClaimed, ArrayList rules) {
        this.bound = bound;
        this.inviteCount = inviteCount;
        this.inviteCode = inviteCode;
        this.shareUrl = shareUrl;
        this.rewardMinutes = rewardMinutes;
        this.lifetimeThreshold = lifetimeThreshold;
        this.rewardClaimed = rewardClaimed;
        this.rules = rules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InviteInfo)) return false;
        InviteInfo other = (InviteInfo) o;
        return bound == other.bound
                && inviteCount == other.inviteCount
                && inviteCode.equals(other.inviteCode)
                && shareUrl.equals(other.shareUrl)
                && rewardMinutes == other.rewardMinutes
                && lifetimeThreshold == other.lifetimeThreshold
                && rewardClaimed == other.rewardClaimed
                && rules.equals(other.rules);
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        int result = bound ? 1231 : 1237;
        // Each field is folded in with multiplier 31, so swapping two field values usually changes
        // the hash.
        result = result * 31 + inviteCount;
        result = result * 31 + inviteCode.hashCode();
        result = result * 31 + shareUrl.hashCode();
        result = result * 31 + rewardMinutes;
        result = result * 31 + lifetimeThreshold;
        result = result * 31 + (rewardClaimed ? 1231 : 1237);
        result = result * 31 + rules.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "InviteInfo(bound=" + bound + ", inviteCount=" + inviteCount + ", inviteCode=" + inviteCode
                + ", shareUrl=" + shareUrl + ", rewardMinutes=" + rewardMinutes + ", lifetimeThreshold="
                + lifetimeThreshold + ", rewardClaimed=" + rewardClaimed + ", rules=" + rules + ")";
    }
}
