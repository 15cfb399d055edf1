package app.callbacks2

/** A screen in the middle of a purchase, where no other offer may interrupt. */
interface PurchaseFlow
