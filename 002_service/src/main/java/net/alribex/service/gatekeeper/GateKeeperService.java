/*
 * Declares one remote call that maps an on-topic input to an on-topic output.
 */
package net.alribex.service.gatekeeper;

import net.alribex.service.Service;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.gatekeeper.api.OnTopicOutput;

public interface GateKeeperService extends Service {
	OnTopicOutput computeOnTopic(OnTopicInput params);
}
