// Stand-in for the host (z9 access-control server): event modifiers.
package z9.om.evt;

public enum EvtModifier { USED_CARD, USED_PIN }
