// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.sdk.credentials

/** What the app is scanning for. */
interface IxrerexCredential

/** An identity document. */
class IxrerexIDCredential : IxrerexCredential
