// Stand-in for the RongCloud IMKit SDK (not available): receives the total unread count of the observed conversation types.
package io.rong.imkit.manager;

public interface IUnReadMessageObserver {
    void onCountChanged(int count);
}
