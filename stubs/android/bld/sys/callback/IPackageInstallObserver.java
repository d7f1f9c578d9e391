// Stand-in for the vendor device-manager SDK's android.bld.sys.callback.IPackageInstallObserver: only named in the
// signatures of android.bld.DeviceManager, so it has no members.
package android.bld.sys.callback;

public interface IPackageInstallObserver {
}
