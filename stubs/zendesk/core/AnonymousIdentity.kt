// Stand-in for the Zendesk SDK's anonymous identity (zendesk.core), not the SDK itself.
package zendesk.core

class AnonymousIdentity
