package com.drabevik.monitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.provider.Settings;
import android.view.View;

/**
 * Orbe de Lestard: esfera de cristal con halo, núcleo, corona de cerdas y
 * anillos que reaccionan al estado (reposo, escuchando, procesando, hablando
 * o con un problema) y al nivel de voz. Con las animaciones del sistema
 * desactivadas se dibuja un instante estático.
 */
public class OrbView extends View {

    // Índice 0: colores normales; índice 1: colores del estado de error.
    private static final int[] CC = {0x22D3EE, 0xFB7185};  // anillos y halo
    private static final int[] VV = {0x8B5CF6, 0xF59E0B};  // velo y arcos cardinales
    private static final int[] II = {0xCFFAFE, 0xFECDD3};  // núcleo y cerdas
    private static final int NB = 56;   // cerdas del corazón de energía
    private static final int NT = 72;   // marcas del reloj de cristal

    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trazo  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectangulo = new RectF();
    private final Path recorte = new Path();

    /**
     * Precomputed once so onDraw does no trigonometry per stroke. Bristles start at -π/2 (top),
     * clock ticks at angle 0 (right).
     */
    private final float[] cosB = new float[NB], sinB = new float[NB];
    private final float[] cosT = new float[NT], sinT = new float[NT];

    // Gradientes precalculados en onSizeChanged.
    private Shader shCuerpo, shViolete;
    private final Shader[] shHalo        = new Shader[2];
    private final Shader[] shNucleoHalo  = new Shader[2];
    private final Shader[] shNucleo      = new Shader[2];

    /**
     * Stays 0 until onSizeChanged runs; onDraw draws nothing while it is 0.
     */
    private float R0 = 0f;

    // Fases de animación 0..1: «fl» escuchar, «fp» procesar, «fw» hablar;
    // «nv» es el nivel suavizado que agita las cerdas.
    private static final int ESTADO_REPOSO = 0;
    private static final int ESTADO_ESCUCHANDO = 1;
    private static final int ESTADO_PENSANDO = 2;
    private static final int ESTADO_HABLANDO = 3;
    private static final int ESTADO_ERROR = 4;

    private int estado = ESTADO_REPOSO;
    private float nivel = 0f, nv = 0f, fl = 0f, fp = 0f, fw = 0f;
    private final long t0 = System.nanoTime();
    private long ult = System.nanoTime();
    private final boolean reducir;

    public OrbView(Context ctx) {
        super(ctx);
        // Con animator_duration_scale = 0 se dibuja un instante estático.
        boolean rm = false;
        // If reading the setting throws, animations are treated as enabled.
        try {
            rm = Settings.Global.getFloat(ctx.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) { }
        reducir = rm;
        for (int i = 0; i < NB; i++) {
            double a = (i / (double) NB) * Math.PI * 2 - Math.PI / 2;
            cosB[i] = (float) Math.cos(a);
            sinB[i] = (float) Math.sin(a);
        }
        for (int i = 0; i < NT; i++) {
            double a = (i / (double) NT) * Math.PI * 2;
            cosT[i] = (float) Math.cos(a);
            sinT[i] = (float) Math.sin(a);
        }
        setContentDescription("Lestard en reposo");
        PulsoCristal.preparar(ctx, this);
    }

    public void setEstado(int s) {
        estado = s;
        setContentDescription("Lestard " + (s == ESTADO_ESCUCHANDO ? "escuchando"
                : s == ESTADO_PENSANDO ? "procesando"
                : s == ESTADO_HABLANDO ? "hablando"
                : s == ESTADO_ERROR ? "con un problema" : "en reposo"));
        if (reducir) {                      // sin animación: toda la fase salta de inmediato
            fl = s == ESTADO_ESCUCHANDO ? 1f : 0f;
            fp = s == ESTADO_PENSANDO ? 1f : 0f;
            fw = s == ESTADO_HABLANDO ? 1f : 0f;
            // Uses the fixed 0.35 speaking level, while animated frames oscillate between 0.16 and
            // 0.60.
            nv = objetivo();
        }
        invalidate();
    }

    /** Nivel de voz del micrófono (rmsdB habitual 1..10). */
    public void setNivel(float rmsdB) {
        // Maps 1..10 onto 0..1 and clamps: 5.5 gives 0.5, anything below 1 gives 0.
        float n = Math.max(0f, Math.min(1f, (rmsdB - 1f) / 9f));
        // Each call keeps 60% of the old value: a steady 1 from 0 gives 0.4, 0.64, 0.784.
        nivel = nivel * 0.6f + n * 0.4f;
        if (reducir) { nv = objetivo(); invalidate(); }
    }

    private float objetivo() {          // nivel objetivo según el estado
        if (estado == ESTADO_ESCUCHANDO) return nivel;        // sigue al micrófono
        if (estado == ESTADO_HABLANDO) return 0.35f;          // pulso fijo al hablar
        return 0.04f;                                         // reposo
    }

    /** Sustituye el alfa de un color RGB por el indicado (0..1). */
    private static int con(int rgb, float alfa) {
        // Any alpha already in rgb is discarded. Alpha 0.5 gives 127 because the cast truncates.
        int a = (int) (Math.max(0f, Math.min(1f, alfa)) * 255f);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Dibuja un arco de color sólido; los ángulos van en radianes. */
    private void arco(Canvas c, float cx, float cy, float r,
                      float a0, float len, float grosor, int rgb, float alfa) {
        trazo.setStyle(Paint.Style.STROKE);
        trazo.setStrokeCap(Paint.Cap.ROUND);
        trazo.setShader(null);
        trazo.setColor(con(rgb, alfa));
        trazo.setStrokeWidth(grosor);
        rectangulo.set(cx - r, cy - r, cx + r, cy + r);
        // drawArc takes degrees measured clockwise from three o'clock, so the radian arguments are
        // converted here.
        c.drawArc(rectangulo, (float) Math.toDegrees(a0),
                (float) Math.toDegrees(len), false, trazo);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Nothing can be drawn until onSizeChanged has set the radius and built the gradients.
        if (R0 <= 0f || shCuerpo == null) return;

        long ahora = System.nanoTime();
        // Capped at 50 ms so a stalled frame does not snap the phases all at once.
        float dt = Math.min(0.05f, (ahora - ult) / 1e9f);
        ult = ahora;
        float t = (ahora - t0) / 1e9f;

        // ── Transición suave de las fases hacia el estado actual ──
        if (!reducir) {
            // This is a frame-rate independent approach with a time constant of 0.12 s. At 16 ms,
            // aL ≈ 0.125, and a phase reaches about 95% after 0.36 s.
            float aL = 1f - (float) Math.exp(-dt / 0.12f);
            fl += ((estado == ESTADO_ESCUCHANDO ? 1f : 0f) - fl) * aL;
            fp += ((estado == ESTADO_PENSANDO   ? 1f : 0f) - fp) * aL;
            fw += ((estado == ESTADO_HABLANDO   ? 1f : 0f) - fw) * aL;
            // While speaking, 0.38 plus 0.22 times a product of two sines gives a target between
            // 0.16 and 0.60.
            float obj = estado == ESTADO_ESCUCHANDO ? nivel
                    : estado == ESTADO_HABLANDO
                        ? 0.38f + 0.22f * (float) Math.sin(t * 5.1)
                              * (float) Math.sin(t * 1.9 + 1) : 0.04f;
            float an = 1f - (float) Math.exp(-dt / 0.08f);
            nv += (obj - nv) * an;
        }

        // Only ESTADO_ERROR switches palette. Any other value, including unknown ones, uses index
        // 0.
        int ci = estado == ESTADO_ERROR ? 1 : 0;       // paleta normal o de error
        int cA = CC[ci];               // anillos y halo
        int cV = VV[ci];               // arcos cardinales
        int cI = II[ci];               // cerdas y núcleo

        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // Every time-driven rotation uses tt, so a frozen 0 yields the same still frame each time.
        float tt = reducir ? 0f : t;            // tiempo congelado con animaciones apagadas en el sistema
        // Respiración lenta del radio (periodo de 4 s).
        float R = R0 * (1f + (reducir ? 0f : 0.012f * (float) Math.sin(t * 2 * Math.PI / 4)));
        // The strongest active phase (0..1) drives brightness and size.
        float act = Math.max(fl, Math.max(fp, fw));
        // Velocidad de los anillos: procesar y escuchar los aceleran.
        float vel = 1f + 2.4f * fp + 0.8f * fl;

        // ── 1. Halo ──
        pincel.setStyle(Paint.Style.FILL);
        pincel.setShader(shHalo[ci]);
        pincel.setAlpha((int) (Math.min(1f, 0.55f + 0.45f * act) * 255));
        // Clamped to half the shorter side. Since R0 is 0.9 of that, 1.22·R would otherwise exceed
        // the view bounds.
        c.drawCircle(cx, cy, Math.min(R * 1.22f, Math.min(w, h) / 2f), pincel);

        // ── 2. Cuerpo de cristal ──
        pincel.setShader(shCuerpo);
        pincel.setAlpha(255);
        float Rc = R * 0.80f;
        c.drawCircle(cx, cy, Rc, pincel);

        // ── 3. Velo violeta en la parte inferior, recortado al cuerpo ──
        c.save();
        recorte.reset();
        recorte.addCircle(cx, cy, Rc, Path.Direction.CW);
        // The clip lasts until restore, so only the veil is limited to the body.
        c.clipPath(recorte);
        pincel.setShader(shViolete);
        pincel.setAlpha((int) ((0.75f + 0.25f * act) * 255));
        c.drawCircle(cx + R * 0.18f, cy + R * 0.50f, R * 0.62f, pincel);
        c.restore();

        // ── 4. Textura del núcleo, si ya se cargó ──
        pincel.setShader(null);
        Bitmap pulso = PulsoCristal.imagen();
        // Null until the background load finishes, and it stays null if the load failed.
        if (pulso != null) {
            pincel.setAlpha(255);
            pincel.setFilterBitmap(true);
            rectangulo.set(cx - R * 0.89f, cy - R * 0.89f,
                           cx + R * 0.89f, cy + R * 0.89f);
            c.drawBitmap(pulso, null, rectangulo, pincel);
        }

        // ── 5. Corazón de energía: cerdas agitadas por el nivel ──
        float rMarca = R * 0.34f;
        // With nv = 1 and act = 1, bristles grow by R·0.29. At rest (nv 0.04, act 0) they grow by
        // about R·0.034.
        float me = R * (0.03f + 0.26f * nv * (0.35f + 0.65f * act));
        float interior = fw > 0.5f ? 1.0f                // al hablar
                       : fl > 0.5f ? 0.90f                    // al escuchar
                       :              0.50f;
        trazo.setShader(null);
        trazo.setStyle(Paint.Style.STROKE);
        trazo.setStrokeCap(Paint.Cap.ROUND);
        trazo.setStrokeWidth(Math.max(1f, R * 0.018f));
        trazo.setColor(con(cI, 0.35f + 0.55f * Math.min(1f, 0.2f + act)));
        for (int i = 0; i < NB; i++) {
            float s = (float) Math.sin(i * 1.7 + tt * (3.0 + 4.0 * fw + 3.0 * fp))
                    * 0.5f * (float) Math.sin(i * 0.63 - tt * 2.1) + 0.5f;   // 0..1
            float rd = rMarca + R * 0.025f + me * interior * (0.25f + 0.75f * s);
            c.drawLine(cx + cosB[i] * rMarca, cy + sinB[i] * rMarca,
                       cx + cosB[i] * rd, cy + sinB[i] * rd, trazo);
        }

        // ── 6. Núcleo con su halo ──
        float rn = R * (0.155f + 0.03f * act + 0.045f * nv * (fl + fw));
        // The unit-radius gradients are scaled with the canvas, so they are not rebuilt when rn
        // changes. Translating before scaling keeps the centre at cx, cy.
        c.save();
        c.translate(cx, cy);
        c.scale(rn * 2.4f, rn * 2.4f);
        pincel.setShader(shNucleoHalo[ci]);
        pincel.setAlpha((int) (Math.min(1f, 0.55f + 0.25f * act) * 255));
        c.drawCircle(0, 0, 1, pincel);
        c.restore();
        c.save();
        c.translate(cx, cy);
        c.scale(rn, rn);
        pincel.setShader(shNucleo[ci]);
        pincel.setAlpha(255);
        c.drawCircle(0, 0, 1, pincel);
        c.restore();
        pincel.setShader(null);

        // ── 7. Tres arcos exteriores giratorios ──
        for (int i = 0; i < 3; i++) {
            float r = R * 0.93f;
            // The three arcs sit 120° apart. Each is 0.52π long (about 94°) and is drawn twice,
            // first as a wide faint glow and then as a thin bright line.
            float ang = tt * 0.3f * vel + i * 2f * (float) Math.PI / 3f;
            float lon = 0.52f * (float) Math.PI;
            arco(c, cx, cy, r, ang, lon, R * 0.042f, cA, 0.18f + 0.12f * act);
            arco(c, cx, cy, r, ang, lon, R * 0.015f, cA, 0.95f);
        }

        // ── 8. Reloj de cristal: marcas que giran en sentido contrario ──
        c.save();
        // The negative angle makes the ticks turn opposite to the outer arcs.
        c.rotate((float) Math.toDegrees(-tt * 0.12f * vel), cx, cy);
        for (int i = 0; i < NT; i++) {
            // Every sixth of the 72 ticks is major, which gives 12 major ticks.
            boolean mayor = i % 6 == 0;
            float r0 = R * 0.855f;
            float r1 = R * (mayor ? 0.80f : 0.825f);
            trazo.setColor(con(cA, mayor ? 0.75f : 0.32f));
            trazo.setStrokeWidth(R * (mayor ? 0.016f : 0.010f));
            c.drawLine(cx + cosT[i] * r0, cy + sinT[i] * r0,
                       cx + cosT[i] * r1, cy + sinT[i] * r1, trazo);
        }
        c.restore();

        // ── 9. Dos arcos opuestos ──
        for (int i = 0; i < 2; i++)
            arco(c, cx, cy, R * 0.71f, -tt * 0.55f * vel + i * (float) Math.PI,
                    0.38f * (float) Math.PI, R * 0.030f, cV, 0.9f);

        // ── 10. Círculo discontinuo interior ──
        trazo.setPathEffect(new DashPathEffect(
                new float[]{R * 0.04f, R * 0.05f}, tt * R * 0.08f));
        // The dash effect remains on the shared trazo until the next line clears it. Without that,
        // every later arc and line would also be dashed. The phase grows with tt, so the dashes
        // crawl.
        arco(c, cx, cy, R * 0.58f, 0, 2f * (float) Math.PI, R * 0.012f, cA, 0.42f);
        trazo.setPathEffect(null);

        // ── 11. Arco de progreso mientras se procesa ──
        if (fp > 0.01f) {
            // Drawn only while fp exceeds 0.01, so the arc fades out as fp decays.
            float rp = R * 0.64f, ap = tt * 3.4f, lp = 0.55f * (float) Math.PI;
            arco(c, cx, cy, rp, ap, lp, R * 0.05f, cI, 0.28f * fp);
            // con replaces the alpha of this white with 0.9·fp.
            arco(c, cx, cy, rp, ap, lp, R * 0.022f, 0xFFFFFFFF, 0.9f * fp);
        }

        // ── 12. Marcas cardinales y reflejo fijo ──
        trazo.setStrokeWidth(Math.max(1f, R * 0.008f));
        trazo.setColor(con(cA, 0.22f));
        float r0 = R * 0.97f;
        c.drawLine(cx + r0, cy, cx + R, cy, trazo);
        c.drawLine(cx - r0, cy, cx - R, cy, trazo);
        c.drawLine(cx, cy + r0, cx, cy + R, trazo);
        c.drawLine(cx, cy - r0, cx, cy - R, trazo);
        arco(c, cx, cy, R * 0.74f, 1.12f * (float) Math.PI, 0.24f * (float) Math.PI,
                R * 0.030f, 0xFFFFFFFF, 0.22f);

        // ── Siguiente fotograma ──
        if (!reducir && isShown()) postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int viejoW, int viejoH) {
        super.onSizeChanged(w, h, viejoW, viejoH);
        float cx = w / 2f, cy = h / 2f;
        // The radius is 90% of half the shorter side: a 200×300 view gives 90.
        R0 = Math.min(w, h) / 2f * 0.90f;
        if (R0 <= 0) return;

        // This uses the same clamp as the halo radius in onDraw.
        float rg = Math.min(R0 * 1.22f, Math.min(w, h) / 2f);
        for (int i = 0; i < 2; i++) {
            // Halo: alfa constante hasta cerca del borde del cuerpo y luego se desvanece.
            float es0 = Math.min(0.9f, R0 * 0.45f / rg);
            shHalo[i] = new RadialGradient(cx, cy, rg,
                    new int[]{con(CC[i], 0.22f), con(CC[i], 0.22f), con(CC[i], 0)},
                    new float[]{0f, es0, 1f}, Shader.TileMode.CLAMP);
            // Gradientes de radio unidad; se escalan al dibujar.
            shNucleoHalo[i] = new RadialGradient(0, 0, 1f,
                    con(CC[i], 0.80f), con(CC[i], 0), Shader.TileMode.CLAMP);
            shNucleo[i] = new RadialGradient(0, 0, 1f,
                    new int[]{0xFAFFFFFF, con(II[i], 0.75f)},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        }
        // Cuerpo oscuro con el foco desplazado arriba a la izquierda.
        shCuerpo = new RadialGradient(cx - R0 * 0.20f, cy - R0 * 0.25f, R0 * 0.8f,
                new int[]{0xFF17407F, 0xFF0B2250, 0xFF061231},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        // Velo violeta en la parte inferior.
        shViolete = new RadialGradient(cx + R0 * 0.18f, cy + R0 * 0.50f, R0 * 0.62f,
                con(VV[0], 0.34f), con(VV[0], 0), Shader.TileMode.CLAMP);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the frame clock so time spent detached is not counted as one long step.
        ult = System.nanoTime();
        invalidate();
    }
}
