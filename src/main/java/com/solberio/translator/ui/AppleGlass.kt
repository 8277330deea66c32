/*
 * Draws a glass-like overlay, with refraction, frost, tint and edge lighting, over a static
 * backdrop image for one navigation shape and up to three About shapes.
 * createScreenBackgroundBitmap center-crops a drawable to the screen size. The composable wraps
 * that bitmap in a clamped BitmapShader, feeds it to an AGSL RuntimeShader as uBackdrop, sets
 * every uniform on each draw, and fills the whole canvas with one rect. The shader returns
 * transparent for pixels outside all shapes, so only the shape areas are painted. RuntimeShader
 * needs Android 13 (API 33) or later.
 */
package com.solberio.translator.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import com.solberio.translator.R
import kotlin.math.max

/**
 * Per pixel, the shader takes the signed distance to the nav rounded box and to the three About
 * boxes, which are merged with smin. A pixel more than 0.9 px outside every shape is transparent,
 * and on a tie the nav shape wins. Central differences with e = 1.35 give an edge normal that
 * pulls backdrop samples inward near the rim. The About box whose own distance is nearest the
 * merged distance supplies the center and size. Frost uses a five-tap cross blur capped at 38 px.
 * The result is premultiplied and scaled by the chosen shape's alpha.
 */
private const val APPLE_GLASS_AGSL = """
uniform shader uBackdrop;
uniform float2 uScreen;
uniform float uDpr;
uniform float2 uNavC;
uniform float2 uNavH;
uniform float uNavR;
uniform float uNavA;
uniform float4 uNavTint;
uniform float2 uC0;
uniform float2 uH0;
uniform float uR0;
uniform float2 uC1;
uniform float2 uH1;
uniform float uR1;
uniform float2 uC2;
uniform float2 uH2;
uniform float uR2;
uniform float uAboutA;
uniform float uFusion;
uniform float4 uAboutTint;
uniform float uRefraction;
uniform float uEdgeReach;
uniform float uEdgeWidth;
uniform float uDispersion;
uniform float uBody;
uniform float uAbsorption;
uniform float uRim;
uniform float uReflection;
uniform float uHighlight;
uniform float uEcho;
uniform float uHairline;
uniform float uHairWidth;
uniform float uFrost;
uniform float uLightAngle;

float sdRoundBox(float2 p, float2 b, float r) {
    float2 q = abs(p) - b + r;
    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

float smin(float a, float b, float k) {
    float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
    return mix(b, a, h) - k * h * (1.0 - h);
}

float4 bg(float2 p) {
    return uBackdrop.eval(clamp(p, float2(0.5), uScreen - 0.5));
}

float3 bgBlur(float2 p, float radius) {
    if (radius <= 0.35) return bg(p).rgb;
    float r = min(radius, 38.0);
    float3 c = bg(p).rgb * 0.44;
    c += bg(p + float2(r * 1.2, 0.0)).rgb * 0.14;
    c += bg(p - float2(r * 1.2, 0.0)).rgb * 0.14;
    c += bg(p + float2(0.0, r * 1.2)).rgb * 0.14;
    c += bg(p - float2(0.0, r * 1.2)).rgb * 0.14;
    return c;
}

float luminance(float3 c) {
    return dot(c, float3(0.2126, 0.7152, 0.0722));
}


half4 main(float2 coord) {
    float2 point = coord;
    float dNav = uNavA > 0.001 ? sdRoundBox(point - uNavC, uNavH, uNavR) : 1e6;
    float d0 = uAboutA > 0.001 ? sdRoundBox(point - uC0, uH0, uR0) : 1e6;
    float d1 = uAboutA > 0.001 ? sdRoundBox(point - uC1, uH1, uR1) : 1e6;
    float d2 = uAboutA > 0.001 ? sdRoundBox(point - uC2, uH2, uR2) : 1e6;
    float fusionK = mix(0.001, 18.0, clamp(uFusion, 0.0, 1.0));
    float dAbout = smin(smin(d0, d1, fusionK), d2, fusionK);
    float d = min(dNav, dAbout);
    if (d > 0.9) return half4(0.0);

    bool isNav = dNav <= dAbout;
    float chosenD = isNav ? dNav : dAbout;
    float2 center = isNav ? uNavC : uC0;
    float2 halfSize = isNav ? uNavH : uH0;
    float radius = isNav ? uNavR : uR0;
    float n0 = abs(d0 - dAbout);
    float n1 = abs(d1 - dAbout);
    float n2 = abs(d2 - dAbout);
    if (!isNav) {
        if (n1 <= n0 && n1 <= n2) { center = uC1; halfSize = uH1; radius = uR1; }
        else if (n2 <= n0 && n2 <= n1) { center = uC2; halfSize = uH2; radius = uR2; }
    }
    float minHalf = min(halfSize.x, halfSize.y);
    float aa = 0.72;

    // The union field is what gives the three About buttons their liquid neck.
    float e = 1.35;
    float f0 = isNav ? sdRoundBox(point + float2(e, 0.0) - center, halfSize, radius)
                     : smin(smin(sdRoundBox(point + float2(e, 0.0) - uC0, uH0, uR0),
                                 sdRoundBox(point + float2(e, 0.0) - uC1, uH1, uR1), fusionK),
                            sdRoundBox(point + float2(e, 0.0) - uC2, uH2, uR2), fusionK);
    float f1 = isNav ? sdRoundBox(point - float2(e, 0.0) - center, halfSize, radius)
                     : smin(smin(sdRoundBox(point - float2(e, 0.0) - uC0, uH0, uR0),
                                 sdRoundBox(point - float2(e, 0.0) - uC1, uH1, uR1), fusionK),
                            sdRoundBox(point - float2(e, 0.0) - uC2, uH2, uR2), fusionK);
    float f2 = isNav ? sdRoundBox(point + float2(0.0, e) - center, halfSize, radius)
                     : smin(smin(sdRoundBox(point + float2(0.0, e) - uC0, uH0, uR0),
                                 sdRoundBox(point + float2(0.0, e) - uC1, uH1, uR1), fusionK),
                            sdRoundBox(point + float2(0.0, e) - uC2, uH2, uR2), fusionK);
    float f3 = isNav ? sdRoundBox(point - float2(0.0, e) - center, halfSize, radius)
                     : smin(smin(sdRoundBox(point - float2(0.0, e) - uC0, uH0, uR0),
                                 sdRoundBox(point - float2(0.0, e) - uC1, uH1, uR1), fusionK),
                            sdRoundBox(point - float2(0.0, e) - uC2, uH2, uR2), fusionK);
    float2 normal = normalize(float2(f0 - f1, f2 - f3) + float2(0.0001));
    float depth = clamp(-chosenD / max(12.0, minHalf * 0.62), 0.0, 1.0);
    float edgeDepth = max(-chosenD, 0.0);
    float refractionSupport = max(14.0, minHalf * 0.50);
    float edgeCurve = pow(1.0 - smoothstep(0.0, refractionSupport, edgeDepth), 2.2);
    float causticSupport = max(8.0, minHalf * uEdgeWidth);
    float captureX = clamp(edgeDepth / causticSupport, 0.0, 1.0);
    float captureProfile = pow(1.0 - captureX, 1.64);
    float refractionX = clamp(edgeDepth / refractionSupport, 0.0, 1.0);
    float refractionProfile = pow(1.0 - refractionX, 2.2);
    float2 local = (point - center) / max(halfSize, float2(1.0));

    float captureDistance = uEdgeReach * minHalf * 2.0 * 1.24 * captureProfile;
    float shallowRefraction = uRefraction * refractionProfile * 0.32;
    float2 lensShift = -normal * (shallowRefraction + captureDistance);
    lensShift += -local * (uRefraction * 0.035) * smoothstep(0.16, 0.92, depth);
    float2 chromaShift = normal * uDispersion * (0.32 + edgeCurve * 0.95);

    float2 uvR = point + lensShift * (1.0 + uDispersion * 0.009) + chromaShift;
    float2 uvG = point + lensShift;
    float2 uvB = point + lensShift * (1.0 - uDispersion * 0.011) - chromaShift;
    float preBlur = uFrost * minHalf * 2.0 * 0.05;
    float causticBlur = min(0.7 + 1.13 * uDpr, 0.7 + captureDistance * 0.026);
    float3 sr = bgBlur(uvR, preBlur);
    float3 sg = bgBlur(uvG, preBlur);
    float3 sb = bgBlur(uvB, preBlur);
    float causticShade = pow(1.0 - smoothstep(0.0, causticSupport, edgeDepth), 2.2);
    float causticMix = causticShade * 0.08;
    if (causticMix > 0.001 && causticBlur > preBlur) {
        sr = mix(sr, bgBlur(uvR, causticBlur), causticMix);
        sg = mix(sg, bgBlur(uvG, causticBlur), causticMix);
        sb = mix(sb, bgBlur(uvB, causticBlur), causticMix);
    }
    float3 transmitted = float3(sr.r, sg.g, sb.b);
    float transmittedLum = luminance(transmitted);
    float3 bodyTarget = mix(float3(0.030, 0.031, 0.038), float3(0.94, 0.95, 0.97),
                          smoothstep(0.58, 0.82, transmittedLum));
    transmitted = mix(transmitted, bodyTarget,
                      clamp(uBody * (0.034 + edgeCurve * 0.012), 0.0, 0.11));
    transmitted = mix(float3(luminance(transmitted)), transmitted, 1.0 - uBody * 0.045);
    float opticalPath = 0.26 + sqrt(depth) * 0.74;
    transmitted *= exp(-float3(0.018, 0.011, 0.004) * opticalPath * 2.4 * uAbsorption);

    float4 tintColor = isNav ? uNavTint : uAboutTint;
    float3 tintTarget = tintColor.rgb;
    float tintOpacity = smoothstep(0.0, 1.5, tintColor.a) * 0.78;
    transmitted = mix(transmitted, tintTarget, tintOpacity * (0.88 + depth * 0.12));

    float mask = 1.0 - smoothstep(0.0, aa, chosenD);
    float thinRim = exp(-pow((chosenD + 0.65) / 1.4, 2.0));
    float innerRim = exp(-pow((chosenD + 6.2) / 3.8, 2.0));
    float fresnel = pow(clamp(edgeCurve, 0.0, 1.0), 0.72);
    float angle = uLightAngle * 0.01745329252;
    float2 lightDir = normalize(float2(cos(angle), sin(angle)));
    float key = pow(max(dot(normal, lightDir), 0.0), 7.0) * fresnel;
    float opposite = pow(max(dot(normal, -lightDir), 0.0), 5.0) * innerRim;
    float3 color = transmitted;
    float rimMix = clamp((thinRim * 0.42 + innerRim * 0.18 + fresnel * 0.10)
                         * uRim * uReflection, 0.0, 0.72);
    if (rimMix > 0.0005) {
        float3 reflected = bgBlur(point + normal * (8.0 + uRefraction * 0.17), max(5.2, preBlur));
        float3 adaptiveRim = reflected * 1.45 + float3(0.06, 0.035, 0.08);
        adaptiveRim = mix(adaptiveRim, float3(0.96, 0.97, 1.0), 0.24);
        adaptiveRim = mix(adaptiveRim, float3(0.035, 0.025, 0.045),
                          smoothstep(0.78, 0.98, luminance(reflected)) * 0.48);
        color = mix(color, adaptiveRim, rimMix);
    }
    color += float3(1.0, 0.82, 0.92) * key * 0.30 * uRim * uHighlight;
    color *= 1.0 - opposite * 0.12 * uRim;
    float echoMix = exp(-pow((chosenD + 11.0) / 5.5, 2.0)) * 0.075 * uRim * uEcho;
    if (echoMix > 0.0005) {
        float3 echoColor = bgBlur(point - normal * 11.0, preBlur);
        color = mix(color, echoColor * 1.12, echoMix);
    }

    float lineWidth = mix(0.34, 1.08, clamp(uHairWidth, 0.0, 1.0));
    float strokeDistance = abs(chosenD + 0.10) - lineWidth * 0.5;
    float hairline = 1.0 - smoothstep(-aa * 0.72, aa * 0.72, strokeDistance);
    float hairAlpha = clamp(hairline * uHairline * (0.22 + uRim * 0.20), 0.0, 1.0);
    float3 hairColor = float3(0.0);
    if (hairAlpha > 0.0) {
        float3 outside = bgBlur(point + normal * 1.8, preBlur);
        float3 inside = bgBlur(point - normal * 1.8, preBlur);
        float outLight = max(luminance(outside), max(outside.r, max(outside.g, outside.b)) * 0.72);
        float inLight = max(luminance(inside), max(inside.r, max(inside.g, inside.b)) * 0.72);
        float interfaceLight = outLight * 0.68 + inLight * 0.32;
        float darkLine = smoothstep(0.40, 0.61, interfaceLight);
        hairColor = mix(float3(0.92, 0.93, 0.96), float3(0.014, 0.013, 0.018), darkLine);
        float hairHighlight = clamp(key * uHighlight * 2.5 * (0.65 + uRim * 0.60), 0.0, 0.96);
        hairColor = mix(hairColor, float3(0.985, 0.99, 1.0), hairHighlight);
    }
    float alpha = hairAlpha + mask * (1.0 - hairAlpha);
    color = clamp(color, 0.0, 1.0);
    float3 premultiplied = hairColor * hairAlpha + color * mask * (1.0 - hairAlpha);
    float shapeAlpha = isNav ? uNavA : uAboutA;
    return half4(premultiplied * shapeAlpha, alpha * shapeAlpha);
}
"""

/**
 * Returns a new ARGB_8888 bitmap of exactly width × height, which must both be positive for
 * createBitmap to succeed.
 */
fun createScreenBackgroundBitmap(context: Context, width: Int, height: Int): Bitmap {
    val source = BitmapFactory.decodeResource(context.resources, R.drawable.bg)
    val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(target)
    // Center-crop the source so it covers the whole target. For example, a 1000×1000 source on a
    // 900×2000 target gives a scale of 2.
    val scale = max(width / source.width.toFloat(), height / source.height.toFloat())
    // The crop size is the target size divided back into source pixels; in the example above this
    // is a 450×1000 region.
    val cropWidth = width / scale
    val cropHeight = height / scale
    // The crop is centered, so the example gives x = (1000 − 450) / 2 = 275 and y = 0.
    val x = (source.width - cropWidth) / 2f
    val y = (source.height - cropHeight) / 2f
    // The source rect truncates to whole pixels through toInt, and filtering smooths the scaled
    // result.
    canvas.drawBitmap(
        source,
        Rect(x.toInt(), y.toInt(), (x + cropWidth).toInt(), (y + cropHeight).toInt()),
        Rect(0, 0, width, height),
        Paint(Paint.FILTER_BITMAP_FLAG)
    )
    // Only the target is returned, so the decoded source is released here and must not be used
    // afterwards.
    source.recycle()
    return target
}

/**
 * Builds the uniform names from prefix, so "uNav" writes uNavC, uNavH and uNavR to match the
 * shader's declarations.
 */
private fun RuntimeShader.setShape(prefix: String, shape: AppleGlassShape?) {
    if (shape == null) {
        // A null shape becomes a zero-size box at the origin.
        setFloatUniform("${prefix}C", 0f, 0f); setFloatUniform("${prefix}H", 0f, 0f); setFloatUniform("${prefix}R", 0f)
    } else {
        setFloatUniform("${prefix}C", shape.center.x, shape.center.y)
        setFloatUniform("${prefix}H", shape.half.width, shape.half.height)
        setFloatUniform("${prefix}R", shape.radius)
    }
}

/**
 * Writes the uniforms for About slot index; for example, index 1 writes uC1, uH1 and uR1.
 */
private fun RuntimeShader.setAbout(index: Int, shape: AppleGlassShape?) {
    val name = index.toString()
    if (shape == null) {
        // A null slot sits about 1e5 px away, so its distance never passes the 0.9 cutoff. In
        // smin, once b − a ≥ k, h clamps to 1 and the result is exactly the other box's distance,
        // so the empty slot has no effect on fusion.
        setFloatUniform("uC$name", -1e5f, -1e5f); setFloatUniform("uH$name", 0f, 0f); setFloatUniform("uR$name", 0f)
    } else {
        setFloatUniform("uC$name", shape.center.x, shape.center.y)
        setFloatUniform("uH$name", shape.half.width, shape.half.height)
        setFloatUniform("uR$name", shape.radius)
    }
}

/**
 * The shader samples the backdrop at canvas pixel coordinates, so the image lines up with the
 * screen only when screenBitmap has the canvas size, as createScreenBackgroundBitmap produces.
 * Shape coordinates are read in the same pixels.
 */
@Composable
fun AppleGlassOverlay(
    screenBitmap: Bitmap,
    navShape: AppleGlassShape?,
    navAlpha: Float,
    aboutShapes: List<AppleGlassShape>,
    aboutAlpha: Float,
    aboutFusion: Float = 0f,
    aboutTint: FloatArray = floatArrayOf(0.035f, 0.05f, 0.062f, 0.14f),
    aboutFrost: Float = 0.20f,
    modifier: Modifier = Modifier
) {
    // Density caps the caustic blur radius in the shader at 0.7 + 1.13 × density; for example,
    // density 3 gives about 4.09 px.
    val density = LocalDensity.current
    // The shader is compiled once and kept across recompositions, and its uniforms are overwritten
    // in place on every draw.
    val shader = remember { RuntimeShader(APPLE_GLASS_AGSL) }
    val paint = remember { Paint().apply { isAntiAlias = true; isDither = true } }
    // The BitmapShader is rebuilt only when a different bitmap instance is passed in.
    val background = remember(screenBitmap) {
        BitmapShader(screenBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    // The values are RGBA, and the shader eases the alpha through smoothstep(0, 1.5, a) × 0.78.
    // For 0.26 this gives about 0.062 tint opacity, while the default About alpha of 0.14 gives
    // about 0.019.
    val navTint = floatArrayOf(0.040f, 0.050f, 0.060f, 0.26f)
    Canvas(modifier.fillMaxSize()) {
        // At least 2 px keeps uScreen − 0.5 above 0.5, so the clamp range used when sampling the
        // backdrop stays ordered.
        if (size.width < 2f || size.height < 2f) return@Canvas
        shader.setInputShader("uBackdrop", background)
        shader.setFloatUniform("uScreen", size.width, size.height)
        shader.setFloatUniform("uDpr", density.density)
        shader.setShape("uNav", navShape)
        // At 0.001 or below, the shader skips the nav distance entirely and uses 1e6 instead.
        shader.setFloatUniform("uNavA", navAlpha.coerceIn(0f, 1f))
        shader.setFloatUniform("uNavTint", navTint[0], navTint[1], navTint[2], navTint[3])
        // The shader has exactly three About slots. Extra shapes are ignored, and missing ones
        // fall back to zero-size boxes far off screen through getOrNull.
        val shapes = aboutShapes.take(3)
        shader.setAbout(0, shapes.getOrNull(0))
        shader.setAbout(1, shapes.getOrNull(1))
        shader.setAbout(2, shapes.getOrNull(2))
        // One alpha gates all three About boxes together, and the same 0.001 threshold disables
        // them.
        shader.setFloatUniform("uAboutA", aboutAlpha.coerceIn(0f, 1f))
        // Maps in the shader to a smin width from 0.001 (a hard union) to 18 px. At 1.0, distances
        // of 4 and 6 merge to about 0.44, which draws a neck between nearby boxes.
        shader.setFloatUniform("uFusion", aboutFusion.coerceIn(0f, 1f))
        // aboutTint must have at least four elements, or this indexing throws
        // ArrayIndexOutOfBoundsException.
        shader.setFloatUniform("uAboutTint", aboutTint[0], aboutTint[1], aboutTint[2], aboutTint[3])
        // Gives at most 12 × 0.32 = 3.84 px of shallow edge shift, plus an interior pull of 0.42 ×
        // the normalized offset from the center.
        shader.setFloatUniform("uRefraction", 12f)
        shader.setFloatUniform("uEdgeReach", 0.03f)
        shader.setFloatUniform("uEdgeWidth", 0.18f)
        // With zero dispersion the chroma shift vanishes and the R, G and B samples share one
        // position.
        shader.setFloatUniform("uDispersion", 0f)
        shader.setFloatUniform("uBody", 0.72f)
        shader.setFloatUniform("uAbsorption", 0.58f)
        // Rim and reflection multiply together, so rimMix is at most (0.42 + 0.18 + 0.10) × 0.05 ×
        // 0.20 = 0.007.
        shader.setFloatUniform("uRim", 0.05f)
        shader.setFloatUniform("uReflection", 0.20f)
        shader.setFloatUniform("uHighlight", 0.05f)
        shader.setFloatUniform("uEcho", 0.04f)
        // Caps the hairline alpha near 0.15 × (0.22 + 0.05 × 0.20) ≈ 0.035.
        shader.setFloatUniform("uHairline", 0.15f)
        // Gives a line width of mix(0.34, 1.08, 0.52) ≈ 0.72 px.
        shader.setFloatUniform("uHairWidth", 0.52f)
        // The pre-blur radius is frost × minHalf × 0.1, so 0.20 with a 40 px half-size blurs by
        // 0.8 px; radii of 0.35 px or less skip blurring.
        shader.setFloatUniform("uFrost", aboutFrost)
        // The angle is in degrees and is converted to radians in the shader, with the light
        // direction measured in canvas space, where y grows downward.
        shader.setFloatUniform("uLightAngle", 136f)
        paint.shader = shader
        // Covers the full canvas, because the shader itself decides which pixels stay transparent.
        drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
    }
}
