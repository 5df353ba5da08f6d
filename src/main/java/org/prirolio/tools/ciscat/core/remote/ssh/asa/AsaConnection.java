package org.prirolio.tools.ciscat.core.remote.ssh.asa;

import org.prirolio.tools.ciscat.core.remote.ssh.ios.IosConnection;

/**
 * An SSH connection to a Cisco ASA device; it enters privileged mode as IOS does.
 */
public class AsaConnection extends IosConnection {
}
