/*
 * Holds static collision shapes for pedal-type modules. pedalIndex maps a module kind to a slot in
 * the three-entry PEDALS array. PEDAL3_STEPS holds sixteen variants of one pedal: each is the
 * shared PEDAL3_BODY plus five boxes whose positions shift from entry to entry. All coordinates
 * are in Block.box's 1/16-block units, and the shapes are built once when the class loads.
 */
package dev.ralvebex.module;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ImportedModuleShapes
{
    /**
     * Returns 0 for PEDAL and 1 for PEDAL_2. Every other kind, including null since the comparison
     * is by reference, falls through to 2. The result therefore always fits PEDALS, which has
     * three entries.
     */
    public static int pedalIndex(final UltraModules.Kind kind)
    {
        return kind == UltraModules.Kind.PEDAL ? 0 : kind == UltraModules.Kind.PEDAL_2 ? 1 : 2;
    }

/**
 * Five fixed boxes shared by every PEDAL3_STEPS entry. Each entry unions these with its own moving
 * boxes, so changing this body changes all sixteen shapes.
 */
private static final VoxelShape PEDAL3_BODY = Shapes.or(
    Block.box(0.0,0.6923494,1.0188333,1.0,5.6420969,5.9685807),
    Block.box(5.0,0.6923494,1.0188333,6.0,5.6420969,5.9685807),
    Block.box(0.0,4.9349901,0.3117265,6.0,6.3492037,1.7259400),
    Block.box(0.0,0.0000000,5.0518080,6.0,1.3065630,6.3583709),
    Block.box(0.0,0.0065630,0.3756875,6.0,1.0065630,5.3756875)
);
/**
 * The sixteen entries share the same x ranges for their moving boxes and differ only in y and z.
 * The tallest moving box tops out at 5.6420963 in the first entry and falls steadily to 3.7240336
 * in the last. Callers must keep any index within 0 to 15, or the array access throws.
 */
public static final VoxelShape[] PEDAL3_STEPS = {
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,4.2278827,1.0188327,4.0,5.6420963,2.4330462),
        Block.box(2.0,2.8136691,2.4330462,4.0,4.2278827,3.8472598),
        Block.box(2.0,0.6923488,3.8472598,4.0,2.8136691,5.9685801),
        Block.box(4.0,0.6923488,1.0188327,5.0,5.6420963,5.9685801),
        Block.box(1.0,0.6923488,1.0188327,2.0,5.6420963,5.9685801)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,4.1182539,0.9255158,4.0,5.5319829,2.3392448),
        Block.box(2.0,2.7415448,2.3762646,4.0,4.1552737,3.7899935),
        Block.box(2.0,0.6764810,3.8270133,4.0,2.7785645,5.9661166),
        Block.box(4.0,0.6764810,0.9255158,5.0,5.5319829,5.9661166),
        Block.box(1.0,0.6764810,0.9255158,2.0,5.5319829,5.9661166)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,4.0066981,0.8355916,4.0,5.4189735,2.2478671),
        Block.box(2.0,2.6684369,2.3218813,4.0,4.0807123,3.7341567),
        Block.box(2.0,0.6610451,3.8081709,4.0,2.7424511,5.9635912),
        Block.box(4.0,0.6610451,0.8355916,5.0,5.4189735,5.9635912),
        Block.box(1.0,0.6610451,0.8355916,2.0,5.4189735,5.9635912)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.8932918,0.7491217,4.0,5.3031458,2.1589757),
        Block.box(2.0,2.5943957,2.2699336,4.0,4.0042497,3.6797876),
        Block.box(2.0,0.6460515,3.7907455,4.0,2.7053536,5.9610055),
        Block.box(4.0,0.6460515,0.7491217,5.0,5.3031458,5.9610055),
        Block.box(1.0,0.6460515,0.7491217,2.0,5.3031458,5.9610055)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.7781126,0.6661652,4.0,5.1845790,2.0726315),
        Block.box(2.0,2.5194718,2.2204571,4.0,3.9259382,3.6269234),
        Block.box(2.0,0.6315107,3.7747490,4.0,2.6672974,5.9583613),
        Block.box(4.0,0.6315107,0.6661652,5.0,5.1845790,5.9583613),
        Block.box(1.0,0.6315107,0.6661652,2.0,5.1845790,5.9583613)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.6612396,0.5867790,4.0,5.0633544,1.9888938),
        Block.box(2.0,2.4437167,2.1734857,4.0,3.8458315,3.5756005),
        Block.box(2.0,0.6174325,3.7601924,4.0,2.6283087,5.9556605),
        Block.box(4.0,0.6174325,0.5867790,5.0,5.0633544,5.9556605),
        Block.box(1.0,0.6174325,0.5867790,2.0,5.0633544,5.9556605)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.5427528,0.5110176,4.0,4.9395550,1.9078199),
        Block.box(2.0,2.3671823,2.1290516,4.0,3.7639845,3.5258539),
        Block.box(2.0,0.6038265,3.7470856,4.0,2.5884140,5.9529049),
        Block.box(4.0,0.6038265,0.5110176,5.0,4.9395550,5.9529049),
        Block.box(1.0,0.6038265,0.5110176,2.0,4.9395550,5.9529049)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.4227334,0.4389329,4.0,4.8132658,1.8294653),
        Block.box(2.0,2.2899209,2.0871853,4.0,3.6804534,3.4777177),
        Block.box(2.0,0.5907022,3.7354377,4.0,2.5476409,5.9500963),
        Block.box(4.0,0.5907022,0.4389329,5.0,4.8132658,5.9500963),
        Block.box(1.0,0.5907022,0.4389329,2.0,4.8132658,5.9500963)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.3012637,0.3705743,4.0,4.6845733,1.7538839),
        Block.box(2.0,2.2119857,2.0479154,4.0,3.5952953,3.4312250),
        Block.box(2.0,0.5780685,3.7252566,4.0,2.5060172,5.9472367),
        Block.box(4.0,0.5780685,0.3705743,5.0,4.6845733,5.9472367),
        Block.box(1.0,0.5780685,0.3705743,2.0,4.6845733,5.9472367)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.1784270,0.3059886,4.0,4.5535657,1.6811273),
        Block.box(2.0,2.1334298,2.0112689,4.0,3.5085686,3.3864076),
        Block.box(2.0,0.5659341,3.7165492,4.0,2.4635714,5.9443281),
        Block.box(4.0,0.5659341,0.3059886,5.0,4.5535657,5.9443281),
        Block.box(1.0,0.5659341,0.3059886,2.0,4.5535657,5.9443281)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,3.0543073,0.2452201,4.0,4.4203327,1.6112455),
        Block.box(2.0,2.0543073,1.9772709,4.0,3.4203327,3.3432963),
        Block.box(2.0,0.5543073,3.7093217,4.0,2.4203327,5.9413725),
        Block.box(4.0,0.5543073,0.2452201,5.0,4.4203327,5.9413725),
        Block.box(1.0,0.5543073,0.2452201,2.0,4.4203327,5.9413725)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,2.9289899,0.1883104,4.0,4.2849657,1.5442863),
        Block.box(2.0,1.9746723,1.9459446,4.0,3.3306482,3.3019205),
        Block.box(2.0,0.5431961,3.7035789,4.0,2.3763307,5.9383719),
        Block.box(4.0,0.5431961,0.1883104,5.0,4.2849657,5.9383719),
        Block.box(1.0,0.5431961,0.1883104,2.0,4.2849657,5.9383719)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,2.8025605,0.1352986,4.0,4.1475575,1.4802956),
        Block.box(2.0,1.8945795,1.9173116,4.0,3.2395765,3.2623087),
        Block.box(2.0,0.5326080,3.6993247,4.0,2.3315955,5.9353282),
        Block.box(4.0,0.5326080,0.1352986,5.0,4.1475575,5.9353282),
        Block.box(1.0,0.5326080,0.1352986,2.0,4.1475575,5.9353282)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,2.6751058,0.0862209,4.0,4.0082022,1.4193173),
        Block.box(2.0,1.8140836,1.8913915,4.0,3.1471800,3.2244879),
        Block.box(2.0,0.5225503,3.6965621,4.0,2.2861578,5.9322437),
        Block.box(4.0,0.5225503,0.0862209,5.0,4.0082022,5.9322437),
        Block.box(1.0,0.5225503,0.0862209,2.0,4.0082022,5.9322437)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,2.5467132,0.0411111,4.0,3.8669953,1.3613932),
        Block.box(2.0,1.7332399,1.8682020,4.0,3.0535220,3.1884841),
        Block.box(2.0,0.5130300,3.6952929,4.0,2.2400487,5.9291205),
        Block.box(4.0,0.5130300,0.0411111,5.0,3.8669953,5.9291205),
        Block.box(1.0,0.5130300,0.0411111,2.0,3.8669953,5.9291205)),
    Shapes.or(PEDAL3_BODY,
        Block.box(2.0,2.4174706,0.0000000,4.0,3.7240336,1.3065630),
        Block.box(2.0,1.6521038,1.8477591,4.0,2.9586667,3.1543220),
        Block.box(2.0,0.5040535,3.6955181,4.0,2.1932999,5.9259606),
        Block.box(4.0,0.5040535,0.0000000,5.0,3.7240336,5.9259606),
        Block.box(1.0,0.5040535,0.0000000,2.0,3.7240336,5.9259606))
};
/**
 * These are single boxes rather than unions, ordered to match pedalIndex. The third one starts
 * above the floor at y = 1.553267, while the first two start at zero.
 */
public static final VoxelShape[] PEDALS = {
    Block.box(0.0,0.0000000,0.0000000,4.0,4.14385986328125,6.765367031097412),
    Block.box(0.0,0.0000000,0.0000000,4.0,7.823880195617676,9.925960540771484),
    Block.box(0.0,1.553267002105713,0.0000000,6.0,7.902470111846924,6.358370780944824)
};

}
