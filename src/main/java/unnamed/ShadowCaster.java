/*
 * Draws one roadside object per frame, either as a 3D model built from a list of line, triangle,
 * quad, billboard and sprite instructions, or, in mode 1, as one sprite scaled by its projected
 * height. The five-argument constructor or init place the object from a track position and lateral
 * offset. init can also pretransform the model vertices into world space in an array borrowed from
 * a static pool; releaseSlot returns that array and resetSlots discards the pool. draw transforms
 * the vertices by the scene camera, flags those nearer than the near depth, projects the rest into
 * static screen buffers shared by every instance, and walks the instructions, splitting triangles
 * that cross the near depth. Colours are blended toward the track fog by distance along the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Рисует объект на трассе: либо трехмерную модель по инструкциям модели,
 * либо масштабированный спрайт тени.
 */
public final class ShadowCaster {
    /**
     * Usage flags for pooled vertex arrays: 4 size groups of 144 slots each, where group g holds
     * arrays of (g+1)*64 vertices. init sets a flag when it claims a slot and releaseSlot clears
     * it.
     */
    private static boolean[][] slotUsed = new boolean[4][144];
    /**
     * Pooled world-vertex arrays, created on the first use of a slot and kept after release, so a
     * later init that lands on the same slot reuses the array.
     */
    private static FixedVec3[][][] slotCache = new FixedVec3[4][144][];
    /**
     * Scratch values for the slot search in init; being static, they are shared by all instances
     * and only meaningful during one init call.
     */
    private static int slotGroup;
    private static int slotIndex;
    /**
     * Slot held by this instance, or -1 when it holds none; releaseSlot uses the pair to clear the
     * usage flag.
     */
    private int cachedGroup = -1;
    private int cachedIndex = -1;
    /**
     * 0 draws the model instructions and 1 draws the shadow sprite; the five-argument constructor
     * sets 1, the empty constructor leaves 0, and init does not change it.
     */
    private byte mode = 0;
    private Model model;
    /**
     * Base point of the non-batched transform; in shadow mode it is raised by depthBias, and its
     * projected y sets the shadow height.
     */
    private FixedVec3 originPos = new FixedVec3();
    /**
     * Projected on every draw to reject objects behind the near depth and to give the screen
     * anchor cx, cy.
     */
    private FixedVec3 farPos = new FixedVec3();
    /**
     * Pool array borrowed while batched; it is not owned, and after releaseSlot another init may
     * overwrite it.
     */
    private FixedVec3[] worldVerts;
    private FixedVec3 tmpPos = new FixedVec3();
    public boolean mirrored;
    /**
     * Projected coordinates per vertex index, shared by all instances; entries of vertices flagged
     * in clipped are not refreshed by the current draw.
     */
    private static int[] screenX = new int[256];
    private static int[] screenY = new int[256];
    /**
     * Model-to-world transform for the non-batched path, built in init from the camera direction.
     */
    private Matrix3D transform = new Matrix3D();
    private boolean batched = false;
    /**
     * Lateral offset from init; its sign selects mirroring and the side used for horizontal
     * culling.
     */
    private long offset;
    public long time;
    private RoadRenderer scene;
    /**
     * Camera-space vertices for the current draw; the first init fills all 256 entries, which caps
     * a model at 256 vertices.
     */
    private static FixedVec3[] tmpVerts;
    /**
     * Per-vertex flag set when camera z is below the near depth; such vertices get no screen
     * coordinates.
     */
    private static boolean[] clipped;
    /**
     * Combination of transform and camera3d, so each vertex needs only one transform call.
     */
    private Matrix3D tmpTransform = new Matrix3D();
    /**
     * Vertical lift of originPos in fixed point, derived from the model height dims[1].
     */
    private long depthBias = 0L;
    /**
     * Scratch direction, normalized from the camera's x and z in the non-batched init.
     */
    private static FixedVector projector;
    /**
     * Largest positive farPos.z seen by draw; the code here only ever raises it.
     */
    public static long maxDepth;
    private boolean unshaded = false;
    /**
     * Own-colour weight in sixteenths for the current draw, passed negated to blendColor, which
     * ignores the sign.
     */
    private int shade = 0;
    /**
     * When true every triangle in fillMode 1 is filled; when false, triangles with any edge
     * shorter than 20 pixels in Manhattan length are skipped.
     */
    public static boolean cullSmall;
    /**
     * Instruction index 1..3 of the triangle vertex whose near-depth side differs from the other
     * two; splitA and splitB hold the other two indices.
     */
    private int splitCase = -1;
    private int splitA = -1;
    private int splitB = -1;
    /**
     * Map a splitCase to its two other vertex indices: 1 to 3 and 2, 2 to 1 and 3, 3 to 2 and 1;
     * entry 0 is never used.
     */
    private static final int[] splitFirst;
    private static final int[] splitSecond;
    /**
     * Points where the edges from the odd vertex toward splitA and splitB reach the near depth.
     */
    private FixedVec3 splitP = new FixedVec3();
    private FixedVec3 splitQ = new FixedVec3();

    /**
     * Сбрасывает пул объектов ShadowCaster.
     */
    public static void resetSlots() {
        // Fresh arrays free every slot and drop all cached vertex arrays; an instance that still
        // holds a slot keeps its worldVerts, and its later releaseSlot clears the flag in the new
        // table.
        slotUsed = new boolean[4][144];
        slotCache = new FixedVec3[4][144][];
    }

    /**
     * Освобождает слот из пула, возвращая его для повторного использования.
     */
    public final void releaseSlot() {
        // Calling this again, or on an instance that never got a slot, only resets the -1 markers.
        // worldVerts is left pointing at the array.
        int group = this.cachedGroup;
        int index = this.cachedIndex;
        if (group >= 0 && index >= 0) {
            slotUsed[group][index] = false;
        }
        this.cachedGroup = -1;
        this.cachedIndex = -1;
    }

    /**
     * Создает объект, который рисуется как тень
     *
     * @param model Модель объекта
     * @param time Позиция на трассе
     * @param scene Сцена для отрисовки
     * @param pos 3D позиция объекта
     * @param track Трасса
     */
    public ShadowCaster(Model model, long time, RoadRenderer scene, FixedVec3 pos, Track track) {
        this.scene = scene;
        this.model = model;
        this.mirrored = false;
        this.time = time;
        this.batched = false;
        // dims[1] in whole units converted to 20-bit fixed point, minus 5 units: dims[1]=20 gives
        // 15<<20.
        this.depthBias = this.model.dims[1] * 1048576L - 5242880L;
        this.mode = 1;
        setPosition(pos, time);
    }

    /**
     * Устанавливает позицию объекта
     *
     * @param pos Мировая 3D позиция
     * @param time Позиция на трассе
     */
    public final void setPosition(FixedVec3 pos, long time) {
        // farPos keeps the raw position, while originPos is lifted by depthBias on y.
        this.farPos.copyFrom(pos);
        this.originPos.copyFrom(pos);
        this.originPos.y += this.depthBias;
        this.time = time;
    }

    /**
     * Пустой конструктор; объект настраивается методом init
     */
    public ShadowCaster() {
    }

    /**
     * Инициализирует экземпляр ShadowCaster для рисования
     *
     * @param model Модель для рендеринга
     * @param time Позиция на трассе
     * @param offset Боковое смещение от центра трассы
     * @param scene Сцена для отрисовки
     * @param batch true - заранее перевести вершины в мировые координаты в массиве из пула
     * @param unshaded true - рисовать цвета без затенения
     * @return Инициализированный ShadowCaster
     */
    public final ShadowCaster init(Model model, long time, long offset, RoadRenderer scene, boolean batch, boolean unshaded) {
        this.unshaded = unshaded;
        // Both matrices are reset so a reused instance carries no earlier rotation; the batched
        // path leaves them as identity.
        this.tmpTransform.setIdentity();
        this.transform.setIdentity();
        short[] verts = model.vertices;
        int numVerts = verts.length;
        // originPos is the side point at the lateral offset; farPos is moved along z by the model
        // depth dims[2] in fixed point.
        this.originPos.copyFrom(scene.sidePoint(time, offset));
        this.farPos.copyFrom(scene.offsetPoint(time, offset, 0L, model.dims[2] * 1048576L));
        // One-time fill of the shared tmpVerts, done by the first init of any instance.
        if (tmpVerts[0] == null) {
            for (int i = 0; i < tmpVerts.length; i++) {
                tmpVerts[i] = new FixedVec3();
            }
        }
        // Zero or negative offsets count as mirrored.
        this.mirrored = offset <= 0L;
        FixedVec3[] targetVerts = null;
        if (batch) {
            // numTris counts vertices, three shorts each. The group is that count over 64, rounded
            // up: 100 vertices give (100+63)/64=2 and an array of (2+1)<<6=192. 193 or more
            // vertices give group 4 and no slot. Group 0 is never used.
            int numTris = numVerts / 3;
            if (numTris <= 0) {
                targetVerts = null;
            } else if ((slotGroup = (numTris + 64 - 1) / 64) < 4) {
                boolean[] groupSlots = slotUsed[slotGroup];
                //найдем первый свободный слот
                slotIndex = groupSlots.length - 1;
                // The scan runs from slot 143 downward and claims the highest free slot; when all
                // 144 are taken it leaves slotIndex at -1.
                while (slotIndex >= 0) {
                    if (!groupSlots[slotIndex]) {
                        groupSlots[slotIndex] = true;
                        break;
                    }
                    slotIndex--;
                }
                if (slotIndex < 0) {
                    targetVerts = null;
                } else {
                    targetVerts = slotCache[slotGroup][slotIndex];
                    if (targetVerts == null) {
                        //создадим новый слот
                        targetVerts = new FixedVec3[(slotGroup + 1) << 6];
                        for (int i = targetVerts.length - 1; i >= 0; i--) {
                            targetVerts[i] = new FixedVec3();
                        }
                        slotCache[slotGroup][slotIndex] = targetVerts;
                    }
                }
            } else {
                targetVerts = null;
            }
            // слота нет (пустая или слишком большая модель, или группа занята): рисуем без пула
            batch = targetVerts != null;
            // The slot is recorded only after a successful claim, so releaseSlot clears exactly
            // the flag set above.
            this.cachedGroup = batch ? slotGroup : -1;
            this.cachedIndex = batch ? slotIndex : -1;
            // When batching was requested but no slot was found, worldVerts becomes null and the
            // non-batched path below runs.
            this.worldVerts = targetVerts;
        }
        if (batch) {
            int vIdx = 0;
            // Each vertex goes through scene.offsetPoint: model x is added to the lateral offset,
            // and y and z act as the other two offsets, all scaled to 20-bit fixed point. x is
            // negated when offset<=0, which matches mirrored.
            for (int i = 0; i < numVerts; i += 3) {
                if (offset > 0L) {
                    targetVerts[vIdx].copyFrom(scene.offsetPoint(time, (long) verts[i] * 1048576L + offset, (long) verts[i + 1] * 1048576L, (long) verts[i + 2] * 1048576L));
                } else {
                    targetVerts[vIdx].copyFrom(scene.offsetPoint(time, (long) (-verts[i]) * 1048576L + offset, (long) verts[i + 1] * 1048576L, (long) verts[i + 2] * 1048576L));
                }
                vIdx++;
            }
        } else {
            // Non-batched objects are oriented around originPos using the normalized camera x/z
            // direction at this track position.
            FixedVec3 camPos = scene.cameraAt(time);
            projector.set(camPos.x, camPos.z);
            projector.normalize();
            RoadRenderer.setTransform(this.transform, projector, this.originPos);
            // For positive offsets m00, m10 and m20 are negated, so the model is reflected
            // compared with the other side.
            if (offset > 0L) {
                this.transform.m00 = -this.transform.m00;
                this.transform.m10 = -this.transform.m10;
                this.transform.m20 = -this.transform.m20;
            }
        }
        // These are stored after the branch because draw reads batched, offset and the rest from
        // the fields.
        this.offset = offset;
        this.scene = scene;
        this.model = model;
        this.time = time;
        this.batched = batch;
        return this;
    }

    /**
     * Рисует объект: трехмерную модель или тень
     *
     * @param g Графический контекст
     * @param time Текущая позиция на трассе для затенения
     * @param shadowScale Масштаб тени
     * @param car Автомобиль для полосы состояния
     */
    public final void draw(Graphics g, long time, long shadowScale, Car car) {
        try {
            if (this.model.hidden) {
                return;
            }
            // Objects whose farPos has camera z below 80 units (80<<20) are rejected; 83886080 is
            // the same near depth used by every clip test in this class.
            this.tmpPos.copyFrom(this.farPos);
            this.scene.camera3d.transform(this.tmpPos);
            if (this.tmpPos.z < 83886080L) {
                return;
            }
            int screenCenterX = RoadRenderer.projectX(this.tmpPos);
            int screenCenterY = RoadRenderer.projectY(this.tmpPos);
            // maxDepth compares the world z of farPos, not its camera-space z.
            if (this.farPos.z > 0L && this.farPos.z > maxDepth) {
                maxDepth = this.farPos.z;
            }
            switch (this.mode) {
                case 0:
                    // Horizontal culling uses half of dims[0] as a pixel half-width on the side
                    // given by the sign of offset, against a screen 240 pixels wide; offset 0
                    // skips that test. Anchors below y 320 are always rejected.
                    if (this.offset < 0L && screenCenterX + this.model.dims[0] / 2 < 0 || this.offset > 0L && screenCenterX - this.model.dims[0] / 2 > 240 || screenCenterY > 320) {
                        return;
                    }
                    boolean anyClipped = false;
                    if (!this.batched) {
                        this.tmpTransform.copyFrom(this.transform);
                        this.tmpTransform.multiply(this.scene.camera3d);
                        // i counts vertices and vIdx counts shorts. A flagged vertex keeps the
                        // screen coordinates of an earlier draw.
                        for (int i = 0, vIdx = 0; vIdx < this.model.vertices.length; i++) {
                            tmpVerts[i].set(this.model.vertices[vIdx + 0] * 1048576L, this.model.vertices[vIdx + 1] * 1048576L, this.model.vertices[vIdx + 2] * 1048576L);
                            this.tmpTransform.transform(tmpVerts[i]);
                            anyClipped |= tmpVerts[i].z < 83886080L;
                            clipped[i] = tmpVerts[i].z < 83886080L;
                            if (!clipped[i]) {
                                screenX[i] = RoadRenderer.projectX(tmpVerts[i]);
                                screenY[i] = RoadRenderer.projectY(tmpVerts[i]);
                            }
                            vIdx += 3;
                        }
                    } else {
                        int numVerts = this.model.vertices.length / 3;
                        // Batched vertices are already in world space, so one camera transform
                        // call moves all of them into tmpVerts.
                        this.scene.camera3d.transform(this.worldVerts, tmpVerts, numVerts);
                        for (int i = 0; i < numVerts; i++) {
                            anyClipped |= tmpVerts[i].z < 83886080L;
                            clipped[i] = tmpVerts[i].z < 83886080L;
                            if (!clipped[i]) {
                                screenX[i] = RoadRenderer.projectX(tmpVerts[i]);
                                screenY[i] = RoadRenderer.projectY(tmpVerts[i]);
                            }
                        }
                    }
                    // Distance ahead along the track, in halfTrackLength units. Adding totalLength
                    // before % keeps the remainder non-negative for differences above
                    // -totalLength. With 4 units the weight is 16-4=12, giving 12/16 own colour
                    // and 4/16 fog.
                    this.shade = (int) ((this.time - time + this.scene.track.totalLength) % this.scene.track.totalLength / RoadRenderer.halfTrackLength);
                    this.shade = 16 - this.shade;
                    int paletteIdx = 0;
                    int[] instruction = null;
                    // getInstruction returns null after the last instruction, and the index
                    // advances by INSTRUCTION_STRIDE. Word 0 is the opcode, followed by vertex
                    // indices and then a palette or sprite index.
                    while ((instruction = this.model.getInstruction(paletteIdx)) != null) {
                        paletteIdx += Model.INSTRUCTION_STRIDE;
                        switch (instruction[0]) {
                            // Line from vertex 1 to vertex 2 with colour index 3; it is drawn only
                            // when both ends are in front.
                            case 1:
                                if (this.unshaded) {
                                    g.setColor(this.model.palette[instruction[3]]);
                                } else {
                                    g.setColor(blendColor(this.model.palette[instruction[3]], -this.shade));
                                }
                                if (!clipped[instruction[1]] && !clipped[instruction[2]]) {
                                    g.drawLine(screenX[instruction[1]], screenY[instruction[1]], screenX[instruction[2]], screenY[instruction[2]]);
                                }
                                break;
                            // Filled triangle with vertices 1..3 and colour index 4.
                            case 2:
                                if (this.unshaded) {
                                    g.setColor(this.model.palette[instruction[4]]);
                                } else {
                                    g.setColor(blendColor(this.model.palette[instruction[4]], -this.shade));
                                }
                                int fillMode = 1;
                                // Per-triangle clipping runs only when some vertex of the model is
                                // behind; otherwise fillMode 1 draws directly.
                                if (anyClipped) {
                                    boolean v0Out = clipped[instruction[1]];
                                    boolean v1Out = clipped[instruction[2]];
                                    boolean v2Out = clipped[instruction[3]];
                                    boolean allHidden = v0Out && v1Out && v2Out;
                                    boolean someHidden = v0Out || v1Out || v2Out;
                                    if (allHidden) {
                                        fillMode = 0;
                                    } else {
                                        if (someHidden) {
                                            // треугольник пересекает ближнюю плоскость: находим точки пересечения
                                            if (clipped[instruction[1]] == clipped[instruction[2]]) {
                                                this.splitCase = 3;
                                            } else if (clipped[instruction[1]] == clipped[instruction[3]]) {
                                                this.splitCase = 2;
                                            } else {
                                                this.splitCase = 1;
                                            }
                                            this.splitA = splitFirst[this.splitCase];
                                            this.splitB = splitSecond[this.splitCase];
                                            FixedVec3 vH1 = tmpVerts[instruction[this.splitA]];
                                            FixedVec3 vH2 = tmpVerts[instruction[this.splitB]];
                                            FixedVec3 vHide = tmpVerts[instruction[this.splitCase]];
                                            long z1 = vH1.z;
                                            long z2 = vH2.z;
                                            long zHide = vHide.z;
                                            // Equal depths would make a divisor zero. In that case
                                            // no intersection is computed and fillMode 1 draws the
                                            // whole triangle from the screen buffers.
                                            boolean validSplit = z1 != zHide && z2 != zHide;
                                            if (validSplit) {
                                                // The subtraction binds before << 20, so t is the
                                                // 20-bit fraction along the edge from vHide at which
                                                // z reaches the near depth. With zHide=40 and z1=120
                                                // units, t=(80-40)/(120-40)=0.5, that is 524288, and
                                                // splitP lands at z=80.
                                                long t1 = (83886080L - zHide << 20) / (z1 - zHide);
                                                this.splitP.copyFrom(vH1);
                                                this.splitP.subtract(vHide);
                                                this.splitP.scale(t1);
                                                this.splitP.add(vHide);
                                                long t2 = (83886080L - zHide << 20) / (z2 - zHide);
                                                this.splitQ.copyFrom(vH2);
                                                this.splitQ.subtract(vHide);
                                                this.splitQ.scale(t2);
                                                this.splitQ.add(vHide);
                                            }
                                            fillMode = validSplit ? 2 : 1;
                                        } else {
                                            fillMode = 1;
                                        }
                                    }
                                }
                                switch (fillMode) {
                                    case 1:
                                        int x1 = screenX[instruction[1]];
                                        int y1 = screenY[instruction[1]];
                                        int x2 = screenX[instruction[2]];
                                        int y2 = screenY[instruction[2]];
                                        int x3 = screenX[instruction[3]];
                                        int y3 = screenY[instruction[3]];
                                        if (cullSmall) {
                                            g.fillTriangle(x1, y1, x2, y2, x3, y3);
                                        } else {
                                            // Edge lengths are Manhattan distances; with edges of
                                            // 30, 25 and 12 pixels, the 12 rejects the triangle.
                                            int len1 = Math.abs(x1 - x2) + Math.abs(y1 - y2);
                                            int len2 = Math.abs(x2 - x3) + Math.abs(y2 - y3);
                                            int len3 = Math.abs(x3 - x1) + Math.abs(y3 - y1);
                                            if (len1 >= 20 && len2 >= 20 && len3 >= 20) {
                                                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (this.splitCase != -1 && this.splitA != -1 && this.splitB != -1) {
                                            // When the odd vertex is behind, the visible part is
                                            // the quad P, A, B, Q, filled as triangles P-A-B and
                                            // P-Q-B.
                                            if (clipped[instruction[this.splitCase]]) {
                                                g.fillTriangle(RoadRenderer.projectX(this.splitP), RoadRenderer.projectY(this.splitP),
                                                        RoadRenderer.projectX(tmpVerts[instruction[this.splitA]]), RoadRenderer.projectY(tmpVerts[instruction[this.splitA]]),
                                                        RoadRenderer.projectX(tmpVerts[instruction[this.splitB]]), RoadRenderer.projectY(tmpVerts[instruction[this.splitB]]));
                                                g.fillTriangle(RoadRenderer.projectX(this.splitP), RoadRenderer.projectY(this.splitP),
                                                        RoadRenderer.projectX(this.splitQ), RoadRenderer.projectY(this.splitQ),
                                                        RoadRenderer.projectX(tmpVerts[instruction[this.splitB]]), RoadRenderer.projectY(tmpVerts[instruction[this.splitB]]));
                                            } else {
                                                // When the odd vertex is in front and the other two
                                                // are behind, the visible part is the triangle P, Q
                                                // and the odd vertex.
                                                g.fillTriangle(RoadRenderer.projectX(this.splitP), RoadRenderer.projectY(this.splitP),
                                                        RoadRenderer.projectX(this.splitQ), RoadRenderer.projectY(this.splitQ),
                                                        RoadRenderer.projectX(tmpVerts[instruction[this.splitCase]]), RoadRenderer.projectY(tmpVerts[instruction[this.splitCase]]));
                                            }
                                        }
                                        break;
                                    case 0:
                                        break;
                                }
                                break;
                            case 3:
                                drawQuad(g, instruction);
                                break;
                            case 4:
                                // All four vertices must be in front. White outlines are drawn for
                                // triangles 1-2-3 and 3-4-1, so the 1-3 diagonal appears in both.
                                if (!clipped[instruction[1]] && !clipped[instruction[2]] && !clipped[instruction[3]] && !clipped[instruction[4]]) {
                                    g.setColor(16777215);
                                    drawTriangleOutline(g, screenX[instruction[1]], screenY[instruction[1]], screenX[instruction[2]], screenY[instruction[2]], screenX[instruction[3]], screenY[instruction[3]]);
                                    drawTriangleOutline(g, screenX[instruction[3]], screenY[instruction[3]], screenX[instruction[4]], screenY[instruction[4]], screenX[instruction[1]], screenY[instruction[1]]);
                                }
                                break;
                            case 5:
                                drawBillboard(g, instruction);
                                break;
                            case 6:
                            case 7:
                                // Opcodes 6 and 7 share drawSprite, which tells them apart by
                                // instruction[0].
                                drawSprite(g, screenCenterX, screenCenterY, instruction);
                                break;
                        }
                    }
                    // Lowers scene.lastLayer to this object's centre y when that y lies between
                    // 160 and the current value.
                    if (screenCenterY > 160 && screenCenterY < this.scene.lastLayer) {
                        this.scene.lastLayer = screenCenterY;
                    }
                    break;
                case 1:
                    drawShadow(g, screenCenterX, screenCenterY, shadowScale, car);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Рисует простую тень
     *
     * @param g Графический контекст
     * @param cx Координата X тени
     * @param cy Координата Y тени
     * @param shadowScale Масштаб тени
     * @param car Автомобиль для полосы состояния
     */
    private void drawShadow(Graphics g, int cx, int cy, long shadowScale, Car car) {
        // Nothing is drawn while track.isAhead reports this object's time against cameraEnd.
        boolean inFrustum = this.scene.track.isAhead(this.time, this.scene.cameraEnd);
        if (inFrustum) {
            return;
        }
        this.tmpPos.copyFrom(this.originPos);
        this.scene.camera3d.transform(this.tmpPos);
        int screenY = RoadRenderer.projectY(this.tmpPos);
        ImageData img = this.model.sprites[0];
        // The height is the screen distance from projected originPos to cy, times shadowScale in
        // 20-bit fixed point, and the width keeps the sprite's aspect. For example, cy=200,
        // originPos y=150, scale 1<<20 and a 40x80 sprite give height 50 and width 25.
        int shadowHeight = (int) (Math.abs(cy - screenY) * shadowScale / 1048576L);
        int shadowWidth = shadowHeight * img.width / img.height;
        // The shadow is never enlarged beyond the sprite's own size.
        if (shadowHeight > img.height) {
            shadowHeight = img.height;
            shadowWidth = img.width;
        }
        // The sprite is anchored at its bottom centre on (cx, cy).
        int x = cx - shadowWidth / 2;
        int y = cy - shadowHeight;
        int[] scaledPixels;
        if ((scaledPixels = ImageUtil.scaleBuffer(img.pixels, shadowWidth, shadowHeight, img.width, img.height, this.mirrored)) == null) {
            return;
        }
        g.drawRGB(scaledPixels, 0, shadowWidth, x, y, shadowWidth, shadowHeight, true);
        // The bar sits shadowHeight>>3 pixels tall above the sprite, and its fill width is
        // proportional to health: width 25 and health 60 give 15 pixels, with a bar height of
        // 50>>3=6. A finished car uses a different pair of colours.
        if (GameCanvas2.difficulty == 1 && car.health > 0) {
            if (car.finished) {
                g.setColor(16750848);
                g.fillRect(x, y - (shadowHeight >> 3), shadowWidth * car.health / 100, shadowHeight >> 3);
                g.setColor(16711680);
                g.drawRect(x, y - (shadowHeight >> 3), shadowWidth, shadowHeight >> 3);
            } else {
                g.setColor(16776960);
                g.fillRect(x, y - (shadowHeight >> 3), shadowWidth * car.health / 100, shadowHeight >> 3);
                g.setColor(16750848);
                g.drawRect(x, y - (shadowHeight >> 3), shadowWidth, shadowHeight >> 3);
            }
        }
    }

    /**
     * Рисует спрайт/билборд с масштабированием
     *
     * @param g Графический контекст
     * @param cx Координата X центра спрайта
     * @param cy Координата Y центра спрайта
     * @param instruction Инструкция из модели
     */
    private void drawSprite(Graphics g, int cx, int cy, int[] instruction) {
        // The vertices in instruction words 1 and 2 give the sprite's screen box; both must be in
        // front.
        if (clipped[instruction[1]] || clipped[instruction[2]]) {
            return;
        }
        int x1 = screenX[instruction[1]];
        int y1 = screenY[instruction[1]];
        int x2 = screenX[instruction[2]];
        int y2 = screenY[instruction[2]];
        int width = Math.abs(x1 - x2);
        int height = Math.abs(y2 - y1);
        if (height <= 1 || width <= 1) {
            return;
        }
        // needFlip follows mirrored only for models with flipped set; for any other model the
        // image is always flipped.
        boolean needFlip = this.model.flipped ? this.mirrored : true;
        ImageData spriteData = this.model.sprites[instruction[3]];
        // Opcode 6 keeps the sprite's aspect and anchors it at the bottom centre on (cx, cy). A
        // box height of 120 with a 64x96 sprite is clamped to 96, giving width 64 at x=cx-32 and
        // y=cy-96. Opcode 7 stretches the image to the vertex box.
        if (instruction[0] == 6) {
            if (height > spriteData.height) {
                height = spriteData.height;
            }
            width = spriteData.width * height / spriteData.height;
            x2 = cx - width / 2;
            y2 = cy - height;
        }
        int[] scaledPixels = ImageUtil.scaleBuffer(spriteData.pixels, width, height, spriteData.width, spriteData.height, needFlip);
        // x comes from x2 when mirrored and from x1 otherwise; y is always y2.
        if (this.mirrored) {
            if (scaledPixels != null) {
                g.drawRGB(scaledPixels, 0, width, x2, y2, width, height, true);
            }
        } else if (scaledPixels != null) {
            g.drawRGB(scaledPixels, 0, width, x1, y2, width, height, true);
        }
    }

    /**
     * Рисует билборд - масштабирующийся спрайт в 3D
     *
     * @param g Графический контекст
     * @param instruction Инструкция из модели
     */
    private void drawBillboard(Graphics g, int[] instruction) {
        // Vertices 1..4 are the corners and word 5 is the sprite index; all four corners must be
        // in front.
        if (clipped[instruction[1]] || clipped[instruction[2]] || clipped[instruction[3]] || clipped[instruction[4]]) {
            return;
        }
        int v1x = screenX[instruction[1]];
        int v1y = screenY[instruction[1]];
        int v2x = screenX[instruction[2]];
        int v2y = screenY[instruction[2]];
        int v3y = screenY[instruction[3]];
        int v4y = screenY[instruction[4]];
        g.setColor(16777215);
        // In both branches the width is measured from the left-most of vertices 1 and 2, and the
        // image is drawn from that x: v2x when mirrored, and v2x-spriteWidth, which equals v1x,
        // otherwise.
        int spriteWidth = v2x - v1x;
        if (this.mirrored) {
            spriteWidth = v1x - v2x;
        }
        if (spriteWidth < 1) {
            return;
        }
        int[] scaledPixels = null;
        ImageData spriteData = this.model.sprites[instruction[5]];
        int scaledHeight;
        int deltaLeft;
        int deltaRight;
        if (this.mirrored) {
            // Mirrored example: v1y=100, v2y=110, v3y=170 and v4y=160 give scaledHeight 60,
            // deltaLeft 10, deltaRight -10, and yOffset 110-10=100, so drawing starts at the
            // higher top edge.
            scaledHeight = v3y - v2y;
            deltaLeft = v2y - v1y;
            deltaRight = v4y - v3y;
            int yOffset = v2y;
            if (deltaLeft > 0) {
                yOffset -= deltaLeft;
            }
            scaledPixels = ImageUtil.transformBuffer(spriteData.pixels, spriteWidth, scaledHeight, deltaLeft, deltaRight, spriteData.width, spriteData.height, false);
            if (scaledPixels != null) {
                // The drawn height is ImageUtil.resultHeight as read right after transformBuffer,
                // not scaledHeight.
                g.drawRGB(scaledPixels, 0, spriteWidth, v2x, yOffset, spriteWidth, ImageUtil.resultHeight, true);
            }
        } else {
            boolean mirrorV = this.model.flipped;
            // Without flipped, the heights are measured from vertices 1 and 4 with the deltas
            // reversed in sign; the top moves up by a positive deltaLeft, or by a negative one
            // when flipped.
            scaledHeight = mirrorV ? v3y - v2y : v4y - v1y;
            deltaLeft = mirrorV ? v2y - v1y : v1y - v2y;
            deltaRight = mirrorV ? v4y - v3y : v3y - v4y;
            int yOffset = v1y;
            if (!mirrorV && deltaLeft > 0) {
                yOffset -= deltaLeft;
            } else if (mirrorV && deltaLeft < 0) {
                yOffset += deltaLeft;
            }
            scaledPixels = ImageUtil.transformBuffer(spriteData.pixels, spriteWidth, scaledHeight, deltaLeft, deltaRight, spriteData.width, spriteData.height, mirrorV);
            if (scaledPixels != null) {
                g.drawRGB(scaledPixels, 0, spriteWidth, v2x - spriteWidth, yOffset, spriteWidth, ImageUtil.resultHeight, true);
            }
        }
    }

    /**
     * Рисует четырехугольную полигональную поверхность
     *
     * @param g Графический контекст
     * @param instruction Инструкция из модели
     */
    private void drawQuad(Graphics g, int[] instruction) {
        // Vertices 1..4 and colour index 5; all four corners must be in front.
        if (clipped[instruction[1]] || clipped[instruction[2]] || clipped[instruction[3]] || clipped[instruction[4]]) {
            return;
        }
        int centerX = screenX[instruction[1]];
        int centerY = screenY[instruction[1]];
        int x2 = screenX[instruction[2]];
        int y2 = screenY[instruction[2]];
        int x3 = screenX[instruction[3]];
        int y3 = screenY[instruction[3]];
        int x4 = screenX[instruction[4]];
        int y4 = screenY[instruction[4]];
        if (this.unshaded) {
            g.setColor(this.model.palette[instruction[5]]);
        } else {
            g.setColor(blendColor(this.model.palette[instruction[5]], -this.shade));
        }
        // An axis-aligned projection is filled as one rectangle. Non-mirrored corners (10,20),
        // (50,20), (50,60) and (10,60) give fillRect(10,20,40,40). Mirrored quads start from
        // vertex 2 because vertex 1 lies to its right.
        if (y4 == y3 && centerY == y2 && centerX == x4 && x2 == x3) {
            if (this.mirrored) {
                int topLeft = instruction[1];
                int topRight = instruction[2];
                if (clipped[topLeft] || clipped[topRight] || clipped[instruction[3]]) {
                    return;
                }
                g.fillRect(screenX[instruction[2]], screenY[instruction[2]], screenX[instruction[1]] - screenX[instruction[2]], screenY[instruction[3]] - screenY[instruction[1]]);
            } else {
                int topLeft = instruction[2];
                int topRight = instruction[1];
                if (clipped[topLeft] || clipped[topRight] || clipped[instruction[3]]) {
                    return;
                }
                g.fillRect(screenX[instruction[1]], screenY[instruction[1]], screenX[instruction[2]] - screenX[instruction[1]], screenY[instruction[3]] - screenY[instruction[2]]);
            }
        } else {
            // Any other shape is split along the 1-3 diagonal into two triangles.
            g.fillTriangle(screenX[instruction[1]], screenY[instruction[1]], screenX[instruction[2]], screenY[instruction[2]], screenX[instruction[3]], screenY[instruction[3]]);
            g.fillTriangle(screenX[instruction[3]], screenY[instruction[3]], screenX[instruction[4]], screenY[instruction[4]], screenX[instruction[1]], screenY[instruction[1]]);
        }
    }

    /**
     * Смешивает цвет с цветом тумана трассы.
     *
     * @param color Исходный цвет
     * @param percent Доля исходного цвета в шестнадцатых (знак не учитывается)
     * @return Смешанный цвет
     */
    private static int blendColor(int color, int percent) {
        // Each channel becomes fog*(16-w)/16 + colour*w/16 with w=|percent|, so w=16 keeps the
        // colour and w=0 gives pure fog. The result has no alpha bits.
        int fogColor = Track.fogColor;
        int absPercent = Math.abs(percent);
        // For example, w=12, fog blue 0 and colour blue 200 give 0+(200*12>>4)=150.
        int blueChannel = ((fogColor & 0xff) * (16 - absPercent) >> 4) + ((color & 0xff) * absPercent >> 4);
        int greenChannel = ((fogColor >> 8 & 0xff) * (16 - absPercent) >> 4) + ((color >> 8 & 0xff) * absPercent >> 4);
        int redChannel = ((fogColor >> 16 & 0xff) * (16 - absPercent) >> 4) + ((color >> 16 & 0xff) * absPercent >> 4);
        return blueChannel + (greenChannel << 8) + (redChannel << 16);
    }

    /**
     * Рисует контур треугольника
     */
    private static void drawTriangleOutline(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x1, y1, x3, y3);
    }

    static {
        new Matrix3D();
        // tmpVerts entries stay null until the first init fills them; clipped, tmpVerts, screenX
        // and screenY all hold 256 entries, the per-draw vertex limit.
        tmpVerts = new FixedVec3[256];
        clipped = new boolean[256];
        projector = new FixedVector();
        maxDepth = 0L;
        // cullSmall starts true, so small triangles are filled unless it is cleared.
        cullSmall = true;
        // Both tables are indexed by splitCase 1..3.
        splitFirst = new int[] { 0, 3, 1, 2 };
        splitSecond = new int[] { 0, 2, 3, 1 };
    }
}
