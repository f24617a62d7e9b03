package ad.listener

/**
 * Marker super-interface of every ad listener type the registry holds.
 */
interface AdListener
