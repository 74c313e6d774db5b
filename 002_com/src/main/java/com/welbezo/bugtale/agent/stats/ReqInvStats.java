/*
 * Holds one thousand shared integer counters as public static fields, each starting at zero, with
 * no methods of its own, so all reads and updates happen in other code through the class name. The
 * fields have no logic or ordering between them: each is an independent slot, and the number in
 * its name is the only thing that tells slots apart. Because they are static, one copy of each
 * exists per loaded class and every thread that touches the class shares it. Because they are
 * volatile, a write by one thread is visible to any later read of that field by another thread.
 */
package com.welbezo.bugtale.agent.stats;

/**
 * Request invocation counters, held as 1000 separate volatile static fields
 * (rSC1 to rSC1000), one per slot.
 */
public class ReqInvStats {
    /**
     * Numbering starts at 1 and there is no rSC0, so code that maps a zero-based index i onto a
     * slot must use the suffix i + 1: index 0 goes to rSC1 and index 999 goes to rSC1000. The
     * explicit = 0 matches the Java default for int, so the starting value is zero either way.
     * These initializers run once, during class initialization, which is triggered by the first
     * read or write of any static field here. The class has only the implicit public no-argument
     * constructor, and an instance carries no state, since every field is static.
     */
    public static volatile int rSC1 = 0;

    /**
     * A single read or a single write of a volatile int is atomic and visible across threads, but
     * a compound step such as rSC2++ or rSC2 += n is a separate read followed by a separate write.
     * If two threads both read 5 and both write 6, one increment is lost. When more than one
     * thread updates the same slot and every increment must count, the updates need outside
     * coordination, such as a shared lock or a single writing thread.
     */
    public static volatile int rSC2 = 0;

    /**
     * Values wrap on overflow under Java int arithmetic, with no exception. A slot holding
     * 2147483647 (Integer.MAX_VALUE) that is incremented once reads -2147483648
     * (Integer.MIN_VALUE). Readers that must treat a slot as a count that never drops have to
     * allow for that wrap.
     */
    public static volatile int rSC3 = 0;

    public static volatile int rSC4 = 0;

    /**
     * Volatile stops the runtime from keeping a cached copy of the value across reads. A loop in
     * one thread that polls rSC5 until it becomes non-zero will see a write made by another
     * thread, instead of possibly spinning forever on a stale value.
     */
    public static volatile int rSC5 = 0;

    public static volatile int rSC6 = 0;

    public static volatile int rSC7 = 0;

    public static volatile int rSC8 = 0;

    public static volatile int rSC9 = 0;

    /**
     * Names carry plain decimal suffixes without zero padding. Sorting the names as strings
     * therefore does not follow slot order: "rSC10" sorts before "rSC2", and "rSC100" falls
     * between "rSC10" and "rSC101". Any listing or report that must be in slot order has to sort
     * on the parsed number, not on the name.
     */
    public static volatile int rSC10 = 0;

    public static volatile int rSC11 = 0;

    public static volatile int rSC12 = 0;

    public static volatile int rSC13 = 0;

    public static volatile int rSC14 = 0;

    public static volatile int rSC15 = 0;

    public static volatile int rSC16 = 0;

    public static volatile int rSC17 = 0;

    public static volatile int rSC18 = 0;

    public static volatile int rSC19 = 0;

    public static volatile int rSC20 = 0;

    public static volatile int rSC21 = 0;

    public static volatile int rSC22 = 0;

    public static volatile int rSC23 = 0;

    public static volatile int rSC24 = 0;

    public static volatile int rSC25 = 0;

    public static volatile int rSC26 = 0;

    public static volatile int rSC27 = 0;

    public static volatile int rSC28 = 0;

    public static volatile int rSC29 = 0;

    public static volatile int rSC30 = 0;

    public static volatile int rSC31 = 0;

    public static volatile int rSC32 = 0;

    public static volatile int rSC33 = 0;

    public static volatile int rSC34 = 0;

    public static volatile int rSC35 = 0;

    public static volatile int rSC36 = 0;

    public static volatile int rSC37 = 0;

    public static volatile int rSC38 = 0;

    public static volatile int rSC39 = 0;

    public static volatile int rSC40 = 0;

    public static volatile int rSC41 = 0;

    public static volatile int rSC42 = 0;

    public static volatile int rSC43 = 0;

    public static volatile int rSC44 = 0;

    public static volatile int rSC45 = 0;

    public static volatile int rSC46 = 0;

    public static volatile int rSC47 = 0;

    public static volatile int rSC48 = 0;

    public static volatile int rSC49 = 0;

    public static volatile int rSC50 = 0;

    public static volatile int rSC51 = 0;

    public static volatile int rSC52 = 0;

    public static volatile int rSC53 = 0;

    public static volatile int rSC54 = 0;

    public static volatile int rSC55 = 0;

    public static volatile int rSC56 = 0;

    public static volatile int rSC57 = 0;

    public static volatile int rSC58 = 0;

    public static volatile int rSC59 = 0;

    public static volatile int rSC60 = 0;

    public static volatile int rSC61 = 0;

    public static volatile int rSC62 = 0;

    public static volatile int rSC63 = 0;

    public static volatile int rSC64 = 0;

    public static volatile int rSC65 = 0;

    public static volatile int rSC66 = 0;

    public static volatile int rSC67 = 0;

    public static volatile int rSC68 = 0;

    public static volatile int rSC69 = 0;

    public static volatile int rSC70 = 0;

    public static volatile int rSC71 = 0;

    public static volatile int rSC72 = 0;

    public static volatile int rSC73 = 0;

    public static volatile int rSC74 = 0;

    public static volatile int rSC75 = 0;

    public static volatile int rSC76 = 0;

    public static volatile int rSC77 = 0;

    public static volatile int rSC78 = 0;

    public static volatile int rSC79 = 0;

    public static volatile int rSC80 = 0;

    public static volatile int rSC81 = 0;

    public static volatile int rSC82 = 0;

    public static volatile int rSC83 = 0;

    public static volatile int rSC84 = 0;

    public static volatile int rSC85 = 0;

    public static volatile int rSC86 = 0;

    public static volatile int rSC87 = 0;

    public static volatile int rSC88 = 0;

    public static volatile int rSC89 = 0;

    public static volatile int rSC90 = 0;

    public static volatile int rSC91 = 0;

    public static volatile int rSC92 = 0;

    public static volatile int rSC93 = 0;

    public static volatile int rSC94 = 0;

    public static volatile int rSC95 = 0;

    public static volatile int rSC96 = 0;

    public static volatile int rSC97 = 0;

    public static volatile int rSC98 = 0;

    public static volatile int rSC99 = 0;

    /**
     * No index-based access exists, so picking a slot by a computed number needs reflection. For
     * example, ReqInvStats.class.getField("rSC" + n) works because every field is public. An n
     * outside 1 to 1000, such as 1001 or 0, has no matching field, and getField throws
     * NoSuchFieldException.
     */
    public static volatile int rSC100 = 0;

    public static volatile int rSC101 = 0;

    public static volatile int rSC102 = 0;

    public static volatile int rSC103 = 0;

    public static volatile int rSC104 = 0;

    public static volatile int rSC105 = 0;

    public static volatile int rSC106 = 0;

    public static volatile int rSC107 = 0;

    public static volatile int rSC108 = 0;

    public static volatile int rSC109 = 0;

    public static volatile int rSC110 = 0;

    public static volatile int rSC111 = 0;

    public static volatile int rSC112 = 0;

    public static volatile int rSC113 = 0;

    public static volatile int rSC114 = 0;

    public static volatile int rSC115 = 0;

    public static volatile int rSC116 = 0;

    public static volatile int rSC117 = 0;

    public static volatile int rSC118 = 0;

    public static volatile int rSC119 = 0;

    public static volatile int rSC120 = 0;

    public static volatile int rSC121 = 0;

    public static volatile int rSC122 = 0;

    public static volatile int rSC123 = 0;

    public static volatile int rSC124 = 0;

    public static volatile int rSC125 = 0;

    public static volatile int rSC126 = 0;

    public static volatile int rSC127 = 0;

    public static volatile int rSC128 = 0;

    public static volatile int rSC129 = 0;

    public static volatile int rSC130 = 0;

    public static volatile int rSC131 = 0;

    public static volatile int rSC132 = 0;

    public static volatile int rSC133 = 0;

    public static volatile int rSC134 = 0;

    public static volatile int rSC135 = 0;

    public static volatile int rSC136 = 0;

    public static volatile int rSC137 = 0;

    public static volatile int rSC138 = 0;

    public static volatile int rSC139 = 0;

    public static volatile int rSC140 = 0;

    public static volatile int rSC141 = 0;

    public static volatile int rSC142 = 0;

    public static volatile int rSC143 = 0;

    public static volatile int rSC144 = 0;

    public static volatile int rSC145 = 0;

    public static volatile int rSC146 = 0;

    public static volatile int rSC147 = 0;

    public static volatile int rSC148 = 0;

    public static volatile int rSC149 = 0;

    public static volatile int rSC150 = 0;

    public static volatile int rSC151 = 0;

    public static volatile int rSC152 = 0;

    public static volatile int rSC153 = 0;

    public static volatile int rSC154 = 0;

    public static volatile int rSC155 = 0;

    public static volatile int rSC156 = 0;

    public static volatile int rSC157 = 0;

    public static volatile int rSC158 = 0;

    public static volatile int rSC159 = 0;

    public static volatile int rSC160 = 0;

    public static volatile int rSC161 = 0;

    public static volatile int rSC162 = 0;

    public static volatile int rSC163 = 0;

    public static volatile int rSC164 = 0;

    public static volatile int rSC165 = 0;

    public static volatile int rSC166 = 0;

    public static volatile int rSC167 = 0;

    public static volatile int rSC168 = 0;

    public static volatile int rSC169 = 0;

    public static volatile int rSC170 = 0;

    public static volatile int rSC171 = 0;

    public static volatile int rSC172 = 0;

    public static volatile int rSC173 = 0;

    public static volatile int rSC174 = 0;

    public static volatile int rSC175 = 0;

    public static volatile int rSC176 = 0;

    public static volatile int rSC177 = 0;

    public static volatile int rSC178 = 0;

    public static volatile int rSC179 = 0;

    public static volatile int rSC180 = 0;

    public static volatile int rSC181 = 0;

    public static volatile int rSC182 = 0;

    public static volatile int rSC183 = 0;

    public static volatile int rSC184 = 0;

    public static volatile int rSC185 = 0;

    public static volatile int rSC186 = 0;

    public static volatile int rSC187 = 0;

    public static volatile int rSC188 = 0;

    public static volatile int rSC189 = 0;

    public static volatile int rSC190 = 0;

    public static volatile int rSC191 = 0;

    public static volatile int rSC192 = 0;

    public static volatile int rSC193 = 0;

    public static volatile int rSC194 = 0;

    public static volatile int rSC195 = 0;

    public static volatile int rSC196 = 0;

    public static volatile int rSC197 = 0;

    public static volatile int rSC198 = 0;

    public static volatile int rSC199 = 0;

    public static volatile int rSC200 = 0;

    /**
     * Each field is read on its own, so reading several slots in a row gives no consistent
     * snapshot. Another thread may change rSC202 between the reads of rSC201 and rSC202, and a sum
     * over a range can produce a total that never held at any single moment.
     */
    public static volatile int rSC201 = 0;

    public static volatile int rSC202 = 0;

    public static volatile int rSC203 = 0;

    public static volatile int rSC204 = 0;

    public static volatile int rSC205 = 0;

    public static volatile int rSC206 = 0;

    public static volatile int rSC207 = 0;

    public static volatile int rSC208 = 0;

    public static volatile int rSC209 = 0;

    public static volatile int rSC210 = 0;

    public static volatile int rSC211 = 0;

    public static volatile int rSC212 = 0;

    public static volatile int rSC213 = 0;

    public static volatile int rSC214 = 0;

    public static volatile int rSC215 = 0;

    public static volatile int rSC216 = 0;

    public static volatile int rSC217 = 0;

    public static volatile int rSC218 = 0;

    public static volatile int rSC219 = 0;

    public static volatile int rSC220 = 0;

    public static volatile int rSC221 = 0;

    public static volatile int rSC222 = 0;

    public static volatile int rSC223 = 0;

    public static volatile int rSC224 = 0;

    public static volatile int rSC225 = 0;

    public static volatile int rSC226 = 0;

    public static volatile int rSC227 = 0;

    public static volatile int rSC228 = 0;

    public static volatile int rSC229 = 0;

    public static volatile int rSC230 = 0;

    public static volatile int rSC231 = 0;

    public static volatile int rSC232 = 0;

    public static volatile int rSC233 = 0;

    public static volatile int rSC234 = 0;

    public static volatile int rSC235 = 0;

    public static volatile int rSC236 = 0;

    public static volatile int rSC237 = 0;

    public static volatile int rSC238 = 0;

    public static volatile int rSC239 = 0;

    public static volatile int rSC240 = 0;

    public static volatile int rSC241 = 0;

    public static volatile int rSC242 = 0;

    public static volatile int rSC243 = 0;

    public static volatile int rSC244 = 0;

    public static volatile int rSC245 = 0;

    public static volatile int rSC246 = 0;

    public static volatile int rSC247 = 0;

    public static volatile int rSC248 = 0;

    public static volatile int rSC249 = 0;

    public static volatile int rSC250 = 0;

    public static volatile int rSC251 = 0;

    public static volatile int rSC252 = 0;

    public static volatile int rSC253 = 0;

    public static volatile int rSC254 = 0;

    public static volatile int rSC255 = 0;

    public static volatile int rSC256 = 0;

    public static volatile int rSC257 = 0;

    public static volatile int rSC258 = 0;

    public static volatile int rSC259 = 0;

    public static volatile int rSC260 = 0;

    public static volatile int rSC261 = 0;

    public static volatile int rSC262 = 0;

    public static volatile int rSC263 = 0;

    public static volatile int rSC264 = 0;

    public static volatile int rSC265 = 0;

    public static volatile int rSC266 = 0;

    public static volatile int rSC267 = 0;

    public static volatile int rSC268 = 0;

    public static volatile int rSC269 = 0;

    public static volatile int rSC270 = 0;

    public static volatile int rSC271 = 0;

    public static volatile int rSC272 = 0;

    public static volatile int rSC273 = 0;

    public static volatile int rSC274 = 0;

    public static volatile int rSC275 = 0;

    public static volatile int rSC276 = 0;

    public static volatile int rSC277 = 0;

    public static volatile int rSC278 = 0;

    public static volatile int rSC279 = 0;

    public static volatile int rSC280 = 0;

    public static volatile int rSC281 = 0;

    public static volatile int rSC282 = 0;

    public static volatile int rSC283 = 0;

    public static volatile int rSC284 = 0;

    public static volatile int rSC285 = 0;

    public static volatile int rSC286 = 0;

    public static volatile int rSC287 = 0;

    public static volatile int rSC288 = 0;

    public static volatile int rSC289 = 0;

    public static volatile int rSC290 = 0;

    public static volatile int rSC291 = 0;

    public static volatile int rSC292 = 0;

    public static volatile int rSC293 = 0;

    public static volatile int rSC294 = 0;

    public static volatile int rSC295 = 0;

    public static volatile int rSC296 = 0;

    public static volatile int rSC297 = 0;

    public static volatile int rSC298 = 0;

    public static volatile int rSC299 = 0;

    public static volatile int rSC300 = 0;

    public static volatile int rSC301 = 0;

    public static volatile int rSC302 = 0;

    public static volatile int rSC303 = 0;

    public static volatile int rSC304 = 0;

    public static volatile int rSC305 = 0;

    public static volatile int rSC306 = 0;

    public static volatile int rSC307 = 0;

    public static volatile int rSC308 = 0;

    public static volatile int rSC309 = 0;

    public static volatile int rSC310 = 0;

    public static volatile int rSC311 = 0;

    public static volatile int rSC312 = 0;

    public static volatile int rSC313 = 0;

    public static volatile int rSC314 = 0;

    public static volatile int rSC315 = 0;

    public static volatile int rSC316 = 0;

    public static volatile int rSC317 = 0;

    public static volatile int rSC318 = 0;

    public static volatile int rSC319 = 0;

    public static volatile int rSC320 = 0;

    public static volatile int rSC321 = 0;

    public static volatile int rSC322 = 0;

    public static volatile int rSC323 = 0;

    public static volatile int rSC324 = 0;

    public static volatile int rSC325 = 0;

    public static volatile int rSC326 = 0;

    public static volatile int rSC327 = 0;

    public static volatile int rSC328 = 0;

    public static volatile int rSC329 = 0;

    public static volatile int rSC330 = 0;

    public static volatile int rSC331 = 0;

    public static volatile int rSC332 = 0;

    public static volatile int rSC333 = 0;

    public static volatile int rSC334 = 0;

    public static volatile int rSC335 = 0;

    public static volatile int rSC336 = 0;

    public static volatile int rSC337 = 0;

    public static volatile int rSC338 = 0;

    public static volatile int rSC339 = 0;

    public static volatile int rSC340 = 0;

    public static volatile int rSC341 = 0;

    public static volatile int rSC342 = 0;

    public static volatile int rSC343 = 0;

    public static volatile int rSC344 = 0;

    public static volatile int rSC345 = 0;

    public static volatile int rSC346 = 0;

    public static volatile int rSC347 = 0;

    public static volatile int rSC348 = 0;

    public static volatile int rSC349 = 0;

    public static volatile int rSC350 = 0;

    public static volatile int rSC351 = 0;

    public static volatile int rSC352 = 0;

    public static volatile int rSC353 = 0;

    public static volatile int rSC354 = 0;

    public static volatile int rSC355 = 0;

    public static volatile int rSC356 = 0;

    public static volatile int rSC357 = 0;

    public static volatile int rSC358 = 0;

    public static volatile int rSC359 = 0;

    public static volatile int rSC360 = 0;

    public static volatile int rSC361 = 0;

    public static volatile int rSC362 = 0;

    public static volatile int rSC363 = 0;

    public static volatile int rSC364 = 0;

    public static volatile int rSC365 = 0;

    public static volatile int rSC366 = 0;

    public static volatile int rSC367 = 0;

    public static volatile int rSC368 = 0;

    public static volatile int rSC369 = 0;

    public static volatile int rSC370 = 0;

    public static volatile int rSC371 = 0;

    public static volatile int rSC372 = 0;

    public static volatile int rSC373 = 0;

    public static volatile int rSC374 = 0;

    public static volatile int rSC375 = 0;

    public static volatile int rSC376 = 0;

    public static volatile int rSC377 = 0;

    public static volatile int rSC378 = 0;

    public static volatile int rSC379 = 0;

    public static volatile int rSC380 = 0;

    public static volatile int rSC381 = 0;

    public static volatile int rSC382 = 0;

    public static volatile int rSC383 = 0;

    public static volatile int rSC384 = 0;

    public static volatile int rSC385 = 0;

    public static volatile int rSC386 = 0;

    public static volatile int rSC387 = 0;

    public static volatile int rSC388 = 0;

    public static volatile int rSC389 = 0;

    public static volatile int rSC390 = 0;

    public static volatile int rSC391 = 0;

    public static volatile int rSC392 = 0;

    public static volatile int rSC393 = 0;

    public static volatile int rSC394 = 0;

    public static volatile int rSC395 = 0;

    public static volatile int rSC396 = 0;

    public static volatile int rSC397 = 0;

    public static volatile int rSC398 = 0;

    public static volatile int rSC399 = 0;

    public static volatile int rSC400 = 0;

    public static volatile int rSC401 = 0;

    public static volatile int rSC402 = 0;

    public static volatile int rSC403 = 0;

    public static volatile int rSC404 = 0;

    public static volatile int rSC405 = 0;

    public static volatile int rSC406 = 0;

    public static volatile int rSC407 = 0;

    public static volatile int rSC408 = 0;

    public static volatile int rSC409 = 0;

    public static volatile int rSC410 = 0;

    public static volatile int rSC411 = 0;

    public static volatile int rSC412 = 0;

    public static volatile int rSC413 = 0;

    public static volatile int rSC414 = 0;

    public static volatile int rSC415 = 0;

    public static volatile int rSC416 = 0;

    public static volatile int rSC417 = 0;

    public static volatile int rSC418 = 0;

    public static volatile int rSC419 = 0;

    public static volatile int rSC420 = 0;

    public static volatile int rSC421 = 0;

    public static volatile int rSC422 = 0;

    public static volatile int rSC423 = 0;

    public static volatile int rSC424 = 0;

    public static volatile int rSC425 = 0;

    public static volatile int rSC426 = 0;

    public static volatile int rSC427 = 0;

    public static volatile int rSC428 = 0;

    public static volatile int rSC429 = 0;

    public static volatile int rSC430 = 0;

    public static volatile int rSC431 = 0;

    public static volatile int rSC432 = 0;

    public static volatile int rSC433 = 0;

    public static volatile int rSC434 = 0;

    public static volatile int rSC435 = 0;

    public static volatile int rSC436 = 0;

    public static volatile int rSC437 = 0;

    public static volatile int rSC438 = 0;

    public static volatile int rSC439 = 0;

    public static volatile int rSC440 = 0;

    public static volatile int rSC441 = 0;

    public static volatile int rSC442 = 0;

    public static volatile int rSC443 = 0;

    public static volatile int rSC444 = 0;

    public static volatile int rSC445 = 0;

    public static volatile int rSC446 = 0;

    public static volatile int rSC447 = 0;

    public static volatile int rSC448 = 0;

    public static volatile int rSC449 = 0;

    public static volatile int rSC450 = 0;

    public static volatile int rSC451 = 0;

    public static volatile int rSC452 = 0;

    public static volatile int rSC453 = 0;

    public static volatile int rSC454 = 0;

    public static volatile int rSC455 = 0;

    public static volatile int rSC456 = 0;

    public static volatile int rSC457 = 0;

    public static volatile int rSC458 = 0;

    public static volatile int rSC459 = 0;

    public static volatile int rSC460 = 0;

    public static volatile int rSC461 = 0;

    public static volatile int rSC462 = 0;

    public static volatile int rSC463 = 0;

    public static volatile int rSC464 = 0;

    public static volatile int rSC465 = 0;

    public static volatile int rSC466 = 0;

    public static volatile int rSC467 = 0;

    public static volatile int rSC468 = 0;

    public static volatile int rSC469 = 0;

    public static volatile int rSC470 = 0;

    public static volatile int rSC471 = 0;

    public static volatile int rSC472 = 0;

    public static volatile int rSC473 = 0;

    public static volatile int rSC474 = 0;

    public static volatile int rSC475 = 0;

    public static volatile int rSC476 = 0;

    public static volatile int rSC477 = 0;

    public static volatile int rSC478 = 0;

    public static volatile int rSC479 = 0;

    public static volatile int rSC480 = 0;

    public static volatile int rSC481 = 0;

    public static volatile int rSC482 = 0;

    public static volatile int rSC483 = 0;

    public static volatile int rSC484 = 0;

    public static volatile int rSC485 = 0;

    public static volatile int rSC486 = 0;

    public static volatile int rSC487 = 0;

    public static volatile int rSC488 = 0;

    public static volatile int rSC489 = 0;

    public static volatile int rSC490 = 0;

    public static volatile int rSC491 = 0;

    public static volatile int rSC492 = 0;

    public static volatile int rSC493 = 0;

    public static volatile int rSC494 = 0;

    public static volatile int rSC495 = 0;

    public static volatile int rSC496 = 0;

    public static volatile int rSC497 = 0;

    public static volatile int rSC498 = 0;

    public static volatile int rSC499 = 0;

    /**
     * None of the fields is final and no setter checks the values, so code in any package can
     * assign any int directly. That includes resetting a slot to zero or writing a negative
     * number. Nothing here enforces a range, so readers cannot assume a slot is at least zero.
     */
    public static volatile int rSC500 = 0;

    public static volatile int rSC501 = 0;

    public static volatile int rSC502 = 0;

    public static volatile int rSC503 = 0;

    public static volatile int rSC504 = 0;

    public static volatile int rSC505 = 0;

    public static volatile int rSC506 = 0;

    public static volatile int rSC507 = 0;

    public static volatile int rSC508 = 0;

    public static volatile int rSC509 = 0;

    public static volatile int rSC510 = 0;

    public static volatile int rSC511 = 0;

    public static volatile int rSC512 = 0;

    public static volatile int rSC513 = 0;

    public static volatile int rSC514 = 0;

    public static volatile int rSC515 = 0;

    public static volatile int rSC516 = 0;

    public static volatile int rSC517 = 0;

    public static volatile int rSC518 = 0;

    public static volatile int rSC519 = 0;

    public static volatile int rSC520 = 0;

    public static volatile int rSC521 = 0;

    public static volatile int rSC522 = 0;

    public static volatile int rSC523 = 0;

    public static volatile int rSC524 = 0;

    public static volatile int rSC525 = 0;

    public static volatile int rSC526 = 0;

    public static volatile int rSC527 = 0;

    public static volatile int rSC528 = 0;

    public static volatile int rSC529 = 0;

    public static volatile int rSC530 = 0;

    public static volatile int rSC531 = 0;

    public static volatile int rSC532 = 0;

    public static volatile int rSC533 = 0;

    public static volatile int rSC534 = 0;

    public static volatile int rSC535 = 0;

    public static volatile int rSC536 = 0;

    public static volatile int rSC537 = 0;

    public static volatile int rSC538 = 0;

    public static volatile int rSC539 = 0;

    public static volatile int rSC540 = 0;

    public static volatile int rSC541 = 0;

    public static volatile int rSC542 = 0;

    public static volatile int rSC543 = 0;

    public static volatile int rSC544 = 0;

    public static volatile int rSC545 = 0;

    public static volatile int rSC546 = 0;

    public static volatile int rSC547 = 0;

    public static volatile int rSC548 = 0;

    public static volatile int rSC549 = 0;

    public static volatile int rSC550 = 0;

    public static volatile int rSC551 = 0;

    public static volatile int rSC552 = 0;

    public static volatile int rSC553 = 0;

    public static volatile int rSC554 = 0;

    public static volatile int rSC555 = 0;

    public static volatile int rSC556 = 0;

    public static volatile int rSC557 = 0;

    public static volatile int rSC558 = 0;

    public static volatile int rSC559 = 0;

    public static volatile int rSC560 = 0;

    public static volatile int rSC561 = 0;

    public static volatile int rSC562 = 0;

    public static volatile int rSC563 = 0;

    public static volatile int rSC564 = 0;

    public static volatile int rSC565 = 0;

    public static volatile int rSC566 = 0;

    public static volatile int rSC567 = 0;

    public static volatile int rSC568 = 0;

    public static volatile int rSC569 = 0;

    public static volatile int rSC570 = 0;

    public static volatile int rSC571 = 0;

    public static volatile int rSC572 = 0;

    public static volatile int rSC573 = 0;

    public static volatile int rSC574 = 0;

    public static volatile int rSC575 = 0;

    public static volatile int rSC576 = 0;

    public static volatile int rSC577 = 0;

    public static volatile int rSC578 = 0;

    public static volatile int rSC579 = 0;

    public static volatile int rSC580 = 0;

    public static volatile int rSC581 = 0;

    public static volatile int rSC582 = 0;

    public static volatile int rSC583 = 0;

    public static volatile int rSC584 = 0;

    public static volatile int rSC585 = 0;

    public static volatile int rSC586 = 0;

    public static volatile int rSC587 = 0;

    public static volatile int rSC588 = 0;

    public static volatile int rSC589 = 0;

    public static volatile int rSC590 = 0;

    public static volatile int rSC591 = 0;

    public static volatile int rSC592 = 0;

    public static volatile int rSC593 = 0;

    public static volatile int rSC594 = 0;

    public static volatile int rSC595 = 0;

    public static volatile int rSC596 = 0;

    public static volatile int rSC597 = 0;

    public static volatile int rSC598 = 0;

    public static volatile int rSC599 = 0;

    public static volatile int rSC600 = 0;

    /**
     * Class.getDeclaredFields and Class.getFields do not promise to return fields in declaration
     * order. Code that walks all slots by reflection should recover each slot's number from its
     * name, for example "rSC37".substring(3) parses to 37, and should not rely on the array
     * position.
     */
    public static volatile int rSC601 = 0;

    public static volatile int rSC602 = 0;

    public static volatile int rSC603 = 0;

    public static volatile int rSC604 = 0;

    public static volatile int rSC605 = 0;

    public static volatile int rSC606 = 0;

    public static volatile int rSC607 = 0;

    public static volatile int rSC608 = 0;

    public static volatile int rSC609 = 0;

    public static volatile int rSC610 = 0;

    public static volatile int rSC611 = 0;

    public static volatile int rSC612 = 0;

    public static volatile int rSC613 = 0;

    public static volatile int rSC614 = 0;

    public static volatile int rSC615 = 0;

    public static volatile int rSC616 = 0;

    public static volatile int rSC617 = 0;

    public static volatile int rSC618 = 0;

    public static volatile int rSC619 = 0;

    public static volatile int rSC620 = 0;

    public static volatile int rSC621 = 0;

    public static volatile int rSC622 = 0;

    public static volatile int rSC623 = 0;

    public static volatile int rSC624 = 0;

    public static volatile int rSC625 = 0;

    public static volatile int rSC626 = 0;

    public static volatile int rSC627 = 0;

    public static volatile int rSC628 = 0;

    public static volatile int rSC629 = 0;

    public static volatile int rSC630 = 0;

    public static volatile int rSC631 = 0;

    public static volatile int rSC632 = 0;

    public static volatile int rSC633 = 0;

    public static volatile int rSC634 = 0;

    public static volatile int rSC635 = 0;

    public static volatile int rSC636 = 0;

    public static volatile int rSC637 = 0;

    public static volatile int rSC638 = 0;

    public static volatile int rSC639 = 0;

    public static volatile int rSC640 = 0;

    public static volatile int rSC641 = 0;

    public static volatile int rSC642 = 0;

    public static volatile int rSC643 = 0;

    public static volatile int rSC644 = 0;

    public static volatile int rSC645 = 0;

    public static volatile int rSC646 = 0;

    public static volatile int rSC647 = 0;

    public static volatile int rSC648 = 0;

    public static volatile int rSC649 = 0;

    public static volatile int rSC650 = 0;

    public static volatile int rSC651 = 0;

    public static volatile int rSC652 = 0;

    public static volatile int rSC653 = 0;

    public static volatile int rSC654 = 0;

    public static volatile int rSC655 = 0;

    public static volatile int rSC656 = 0;

    public static volatile int rSC657 = 0;

    public static volatile int rSC658 = 0;

    public static volatile int rSC659 = 0;

    public static volatile int rSC660 = 0;

    public static volatile int rSC661 = 0;

    public static volatile int rSC662 = 0;

    public static volatile int rSC663 = 0;

    public static volatile int rSC664 = 0;

    public static volatile int rSC665 = 0;

    public static volatile int rSC666 = 0;

    public static volatile int rSC667 = 0;

    public static volatile int rSC668 = 0;

    public static volatile int rSC669 = 0;

    public static volatile int rSC670 = 0;

    public static volatile int rSC671 = 0;

    public static volatile int rSC672 = 0;

    public static volatile int rSC673 = 0;

    public static volatile int rSC674 = 0;

    public static volatile int rSC675 = 0;

    public static volatile int rSC676 = 0;

    public static volatile int rSC677 = 0;

    public static volatile int rSC678 = 0;

    public static volatile int rSC679 = 0;

    public static volatile int rSC680 = 0;

    public static volatile int rSC681 = 0;

    public static volatile int rSC682 = 0;

    public static volatile int rSC683 = 0;

    public static volatile int rSC684 = 0;

    public static volatile int rSC685 = 0;

    public static volatile int rSC686 = 0;

    public static volatile int rSC687 = 0;

    public static volatile int rSC688 = 0;

    public static volatile int rSC689 = 0;

    public static volatile int rSC690 = 0;

    public static volatile int rSC691 = 0;

    public static volatile int rSC692 = 0;

    public static volatile int rSC693 = 0;

    public static volatile int rSC694 = 0;

    public static volatile int rSC695 = 0;

    public static volatile int rSC696 = 0;

    public static volatile int rSC697 = 0;

    public static volatile int rSC698 = 0;

    public static volatile int rSC699 = 0;

    public static volatile int rSC700 = 0;

    public static volatile int rSC701 = 0;

    public static volatile int rSC702 = 0;

    public static volatile int rSC703 = 0;

    public static volatile int rSC704 = 0;

    public static volatile int rSC705 = 0;

    public static volatile int rSC706 = 0;

    public static volatile int rSC707 = 0;

    public static volatile int rSC708 = 0;

    public static volatile int rSC709 = 0;

    public static volatile int rSC710 = 0;

    public static volatile int rSC711 = 0;

    public static volatile int rSC712 = 0;

    public static volatile int rSC713 = 0;

    public static volatile int rSC714 = 0;

    public static volatile int rSC715 = 0;

    public static volatile int rSC716 = 0;

    public static volatile int rSC717 = 0;

    public static volatile int rSC718 = 0;

    public static volatile int rSC719 = 0;

    public static volatile int rSC720 = 0;

    public static volatile int rSC721 = 0;

    public static volatile int rSC722 = 0;

    public static volatile int rSC723 = 0;

    public static volatile int rSC724 = 0;

    public static volatile int rSC725 = 0;

    public static volatile int rSC726 = 0;

    public static volatile int rSC727 = 0;

    public static volatile int rSC728 = 0;

    public static volatile int rSC729 = 0;

    public static volatile int rSC730 = 0;

    public static volatile int rSC731 = 0;

    public static volatile int rSC732 = 0;

    public static volatile int rSC733 = 0;

    public static volatile int rSC734 = 0;

    public static volatile int rSC735 = 0;

    public static volatile int rSC736 = 0;

    public static volatile int rSC737 = 0;

    public static volatile int rSC738 = 0;

    public static volatile int rSC739 = 0;

    public static volatile int rSC740 = 0;

    public static volatile int rSC741 = 0;

    public static volatile int rSC742 = 0;

    public static volatile int rSC743 = 0;

    public static volatile int rSC744 = 0;

    public static volatile int rSC745 = 0;

    public static volatile int rSC746 = 0;

    public static volatile int rSC747 = 0;

    public static volatile int rSC748 = 0;

    public static volatile int rSC749 = 0;

    public static volatile int rSC750 = 0;

    public static volatile int rSC751 = 0;

    public static volatile int rSC752 = 0;

    public static volatile int rSC753 = 0;

    public static volatile int rSC754 = 0;

    public static volatile int rSC755 = 0;

    public static volatile int rSC756 = 0;

    public static volatile int rSC757 = 0;

    public static volatile int rSC758 = 0;

    public static volatile int rSC759 = 0;

    public static volatile int rSC760 = 0;

    public static volatile int rSC761 = 0;

    public static volatile int rSC762 = 0;

    public static volatile int rSC763 = 0;

    public static volatile int rSC764 = 0;

    public static volatile int rSC765 = 0;

    public static volatile int rSC766 = 0;

    public static volatile int rSC767 = 0;

    public static volatile int rSC768 = 0;

    public static volatile int rSC769 = 0;

    public static volatile int rSC770 = 0;

    public static volatile int rSC771 = 0;

    public static volatile int rSC772 = 0;

    public static volatile int rSC773 = 0;

    public static volatile int rSC774 = 0;

    public static volatile int rSC775 = 0;

    public static volatile int rSC776 = 0;

    public static volatile int rSC777 = 0;

    public static volatile int rSC778 = 0;

    public static volatile int rSC779 = 0;

    public static volatile int rSC780 = 0;

    public static volatile int rSC781 = 0;

    public static volatile int rSC782 = 0;

    public static volatile int rSC783 = 0;

    public static volatile int rSC784 = 0;

    public static volatile int rSC785 = 0;

    public static volatile int rSC786 = 0;

    public static volatile int rSC787 = 0;

    public static volatile int rSC788 = 0;

    public static volatile int rSC789 = 0;

    public static volatile int rSC790 = 0;

    public static volatile int rSC791 = 0;

    public static volatile int rSC792 = 0;

    public static volatile int rSC793 = 0;

    public static volatile int rSC794 = 0;

    public static volatile int rSC795 = 0;

    public static volatile int rSC796 = 0;

    public static volatile int rSC797 = 0;

    public static volatile int rSC798 = 0;

    public static volatile int rSC799 = 0;

    public static volatile int rSC800 = 0;

    /**
     * Adding all one thousand slots can overflow an int even when no single slot overflows. If
     * each slot held 3,000,000, the true total of 3,000,000,000 is above 2147483647, so the sum
     * wraps to a negative number. Accumulating into a long avoids this, because the largest
     * possible total, 1000 times 2147483647, fits easily in a long.
     */
    public static volatile int rSC801 = 0;

    public static volatile int rSC802 = 0;

    public static volatile int rSC803 = 0;

    public static volatile int rSC804 = 0;

    public static volatile int rSC805 = 0;

    public static volatile int rSC806 = 0;

    public static volatile int rSC807 = 0;

    public static volatile int rSC808 = 0;

    public static volatile int rSC809 = 0;

    public static volatile int rSC810 = 0;

    public static volatile int rSC811 = 0;

    public static volatile int rSC812 = 0;

    public static volatile int rSC813 = 0;

    public static volatile int rSC814 = 0;

    public static volatile int rSC815 = 0;

    public static volatile int rSC816 = 0;

    public static volatile int rSC817 = 0;

    public static volatile int rSC818 = 0;

    public static volatile int rSC819 = 0;

    public static volatile int rSC820 = 0;

    public static volatile int rSC821 = 0;

    public static volatile int rSC822 = 0;

    public static volatile int rSC823 = 0;

    public static volatile int rSC824 = 0;

    public static volatile int rSC825 = 0;

    public static volatile int rSC826 = 0;

    public static volatile int rSC827 = 0;

    public static volatile int rSC828 = 0;

    public static volatile int rSC829 = 0;

    public static volatile int rSC830 = 0;

    public static volatile int rSC831 = 0;

    public static volatile int rSC832 = 0;

    public static volatile int rSC833 = 0;

    public static volatile int rSC834 = 0;

    public static volatile int rSC835 = 0;

    public static volatile int rSC836 = 0;

    public static volatile int rSC837 = 0;

    public static volatile int rSC838 = 0;

    public static volatile int rSC839 = 0;

    public static volatile int rSC840 = 0;

    public static volatile int rSC841 = 0;

    public static volatile int rSC842 = 0;

    public static volatile int rSC843 = 0;

    public static volatile int rSC844 = 0;

    public static volatile int rSC845 = 0;

    public static volatile int rSC846 = 0;

    public static volatile int rSC847 = 0;

    public static volatile int rSC848 = 0;

    public static volatile int rSC849 = 0;

    public static volatile int rSC850 = 0;

    public static volatile int rSC851 = 0;

    public static volatile int rSC852 = 0;

    public static volatile int rSC853 = 0;

    public static volatile int rSC854 = 0;

    public static volatile int rSC855 = 0;

    public static volatile int rSC856 = 0;

    public static volatile int rSC857 = 0;

    public static volatile int rSC858 = 0;

    public static volatile int rSC859 = 0;

    public static volatile int rSC860 = 0;

    public static volatile int rSC861 = 0;

    public static volatile int rSC862 = 0;

    public static volatile int rSC863 = 0;

    public static volatile int rSC864 = 0;

    public static volatile int rSC865 = 0;

    public static volatile int rSC866 = 0;

    public static volatile int rSC867 = 0;

    public static volatile int rSC868 = 0;

    public static volatile int rSC869 = 0;

    public static volatile int rSC870 = 0;

    public static volatile int rSC871 = 0;

    public static volatile int rSC872 = 0;

    public static volatile int rSC873 = 0;

    public static volatile int rSC874 = 0;

    public static volatile int rSC875 = 0;

    public static volatile int rSC876 = 0;

    public static volatile int rSC877 = 0;

    public static volatile int rSC878 = 0;

    public static volatile int rSC879 = 0;

    public static volatile int rSC880 = 0;

    public static volatile int rSC881 = 0;

    public static volatile int rSC882 = 0;

    public static volatile int rSC883 = 0;

    public static volatile int rSC884 = 0;

    public static volatile int rSC885 = 0;

    public static volatile int rSC886 = 0;

    public static volatile int rSC887 = 0;

    public static volatile int rSC888 = 0;

    public static volatile int rSC889 = 0;

    public static volatile int rSC890 = 0;

    public static volatile int rSC891 = 0;

    public static volatile int rSC892 = 0;

    public static volatile int rSC893 = 0;

    public static volatile int rSC894 = 0;

    public static volatile int rSC895 = 0;

    public static volatile int rSC896 = 0;

    public static volatile int rSC897 = 0;

    public static volatile int rSC898 = 0;

    public static volatile int rSC899 = 0;

    public static volatile int rSC900 = 0;

    public static volatile int rSC901 = 0;

    public static volatile int rSC902 = 0;

    public static volatile int rSC903 = 0;

    public static volatile int rSC904 = 0;

    public static volatile int rSC905 = 0;

    public static volatile int rSC906 = 0;

    public static volatile int rSC907 = 0;

    public static volatile int rSC908 = 0;

    public static volatile int rSC909 = 0;

    public static volatile int rSC910 = 0;

    public static volatile int rSC911 = 0;

    public static volatile int rSC912 = 0;

    public static volatile int rSC913 = 0;

    public static volatile int rSC914 = 0;

    public static volatile int rSC915 = 0;

    public static volatile int rSC916 = 0;

    public static volatile int rSC917 = 0;

    public static volatile int rSC918 = 0;

    public static volatile int rSC919 = 0;

    public static volatile int rSC920 = 0;

    public static volatile int rSC921 = 0;

    public static volatile int rSC922 = 0;

    public static volatile int rSC923 = 0;

    public static volatile int rSC924 = 0;

    public static volatile int rSC925 = 0;

    public static volatile int rSC926 = 0;

    public static volatile int rSC927 = 0;

    public static volatile int rSC928 = 0;

    public static volatile int rSC929 = 0;

    public static volatile int rSC930 = 0;

    public static volatile int rSC931 = 0;

    public static volatile int rSC932 = 0;

    public static volatile int rSC933 = 0;

    public static volatile int rSC934 = 0;

    public static volatile int rSC935 = 0;

    public static volatile int rSC936 = 0;

    public static volatile int rSC937 = 0;

    public static volatile int rSC938 = 0;

    public static volatile int rSC939 = 0;

    public static volatile int rSC940 = 0;

    public static volatile int rSC941 = 0;

    public static volatile int rSC942 = 0;

    public static volatile int rSC943 = 0;

    public static volatile int rSC944 = 0;

    public static volatile int rSC945 = 0;

    public static volatile int rSC946 = 0;

    public static volatile int rSC947 = 0;

    public static volatile int rSC948 = 0;

    public static volatile int rSC949 = 0;

    public static volatile int rSC950 = 0;

    public static volatile int rSC951 = 0;

    public static volatile int rSC952 = 0;

    public static volatile int rSC953 = 0;

    public static volatile int rSC954 = 0;

    public static volatile int rSC955 = 0;

    public static volatile int rSC956 = 0;

    public static volatile int rSC957 = 0;

    public static volatile int rSC958 = 0;

    public static volatile int rSC959 = 0;

    public static volatile int rSC960 = 0;

    public static volatile int rSC961 = 0;

    public static volatile int rSC962 = 0;

    public static volatile int rSC963 = 0;

    public static volatile int rSC964 = 0;

    public static volatile int rSC965 = 0;

    public static volatile int rSC966 = 0;

    public static volatile int rSC967 = 0;

    public static volatile int rSC968 = 0;

    public static volatile int rSC969 = 0;

    public static volatile int rSC970 = 0;

    public static volatile int rSC971 = 0;

    public static volatile int rSC972 = 0;

    public static volatile int rSC973 = 0;

    public static volatile int rSC974 = 0;

    public static volatile int rSC975 = 0;

    public static volatile int rSC976 = 0;

    public static volatile int rSC977 = 0;

    public static volatile int rSC978 = 0;

    public static volatile int rSC979 = 0;

    public static volatile int rSC980 = 0;

    public static volatile int rSC981 = 0;

    public static volatile int rSC982 = 0;

    public static volatile int rSC983 = 0;

    public static volatile int rSC984 = 0;

    public static volatile int rSC985 = 0;

    public static volatile int rSC986 = 0;

    public static volatile int rSC987 = 0;

    public static volatile int rSC988 = 0;

    public static volatile int rSC989 = 0;

    public static volatile int rSC990 = 0;

    public static volatile int rSC991 = 0;

    public static volatile int rSC992 = 0;

    public static volatile int rSC993 = 0;

    public static volatile int rSC994 = 0;

    public static volatile int rSC995 = 0;

    public static volatile int rSC996 = 0;

    public static volatile int rSC997 = 0;

    public static volatile int rSC998 = 0;

    /**
     * Static state belongs to a class as loaded by a specific class loader. If two loaders each
     * load this class, each loaded copy has its own separate set of one thousand slots, and
     * updates made through one copy are not seen through the other.
     */
    public static volatile int rSC999 = 0;

    /**
     * This is the last slot, so the highest suffix, 1000, equals the slot count, since numbering
     * starts at 1 and has no gaps. Compiled code links to these fields by name. Renaming or
     * removing any field makes already-compiled callers fail with NoSuchFieldError when they first
     * touch it, and adding a slot means declaring rSC1001 in the same pattern.
     */
    public static volatile int rSC1000 = 0;
}
