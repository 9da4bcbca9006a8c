/*
 * Writes a level file and the bike's JSON body file into a temporary asset root, then checks what
 * they build. Each test calls BodyRegistry.init() and loads the level through MapLoader into a
 * Box2D World, then inspects the registry maps. Bodies, fixtures and joints are keyed as
 * ">entity>fixture" for the level, "/bike.json>name" for the bike file and "sensors>name>name" for
 * sensors. The order matters: StandIns.gdx(), the asset root and the files come before init() and
 * the load. Further tests cover ResourceReader across chunk edges, what a failed load leaves
 * behind, and mass, property, tint and rope values along with joint removal.
 */
package com.taltavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RopeJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.taltavik.StandIns;
import com.taltavik.cache.ResourceReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** A level file and the bike's body file, in the formats MapLoader and BodyRegistry read. */
public class MapLoaderTest {
    /**
     * A fresh temporary folder per test is the asset root, so one test's files never reach
     * another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds one physicsBody attributes line in which only type, angle and shape vary. Every body
     * gets mass 1, inertia 1, density 1, category 2, mask 65535 and group -1.
     */
    private static String body(String type, int angle, String shape) {
        return "attributes: (entityType=physicsBody);(type=" + type + ");(angle=" + angle + ");(angularDamping=0)"
                + ";(angularVelocity=0);(awake=true);(bullet=false);(fixedRotation=false);(linearVelocity=0,0)"
                + ";(massData-mass=1);(massData-center=0,0);(massData-I=1);(linearDamping=0);(density=1)"
                + ";(filter-categoryBits=2);(filter-maskBits=65535);(filter-groupIndex=-1);(friction=0.5)"
                + ";(restitution=0);(sensor=false);(shape=" + shape + ")\n";
    }

    /**
     * The level holds one tile (hill), one collision shape (slope) with two edges, three bodies, a
     * revolute and a gear joint, the bike's gameObject entry and two circle sensors. Its dimension
     * line sets the top-left to (0,-480) and the bottom-right to (4000,480).
     */
    private static final String MAP = "dimension: 0,-480,4000,480\n-\ntextures: tile.png\n-\n-\n"
            + "hill\nposition: (0,0,0)\ndimension: (200,100,0)\nvertices: (0,0,0),(200,0,0),(200,100,0)\n"
            + "triangles: 0,1,2\nuvs: (0,0),(1,0),(1,1)\ntexture: tile.png\nattributes: (depth=1)\n\n"
            + "COLLISIONS==>\nslope\nposition: (100,0,0)\ndimension: (300,50,0)\nvertices: (0,0),(300,0),(300,-50)\n"
            + "edges: (0,1),(1,2)\nattributes: (kind=rock)\n"
            + "ENTITIES==>\nchassis\nposition: (200,-100,0)\n" + body("dynamic", 0, "polygon")
            + "vertices: (-50,-20),(50,-20),(50,20),(-50,20)\n\n"
            + "wheel\nposition: (250,-150,0)\n" + body("dynamic", 90, "circle") + "radius: 25\n\n"
            + "lift\nposition: (600,0,0)\n" + body("kinematic", 0, "edge") + "vertices: (0,0),(100,0)\n"
            + "axle\nposition: (0,0,0)\nattributes: (entityType=physicsJoint);(jointType=revolute);(bodyA=chassis)"
            + ";(bodyB=wheel);(worldAnchorA=250,-150);(worldAnchorB=250,-150);(collideConnected=false)"
            + ";(enableLimit=false);(enableMotor=true);(jointSpeed=0);(lowerLimit=0);(maxMotorTorque=50)"
            + ";(motorSpeed=-360);(refAngle=0);(upperLimit=0)\n"
            + "gearbox\nposition: (0,0,0)\nattributes: (entityType=physicsJoint);(jointType=gear);(bodyA=chassis)"
            + ";(bodyB=wheel);(worldAnchorA=0,0);(worldAnchorB=0,0);(collideConnected=false)\n"
            + "bike.001\nposition: (300,100,0)\nattributes: (entityType=gameObject)\n"
            + "SENSORS==>\nfinish\nposition: (1800,-100,0)\nradius: 40\nattributes: (type=clear)\n"
            + "mine\nposition: (900,0,0)\nradius: 10\nattributes: (filter_categoryBits=8)\n";

    // Numbers as RUBE writes them; 0 stands for a zero vector.
    private static final String BIKE = "{body:[{name:frame,type:2,position:{x:1,y:2},fixture:[{name:f,density:1,"
            + "polygon:{vertices:{x:[-0.5,0.5,0.5,-0.5],y:[-0.2,-0.2,0.2,0.2]}}}]},"
            + "{name:rear,type:2,position:{x:0.5,y:1.5},fixture:[{name:tyre,density:1,filter-categoryBits:4,"
            + "circle:{center:0,radius:0.3}}]},"
            + "{name:ramp,position:0,fixture:[{name:r,chain:{vertices:{x:[0,1,2],y:[0,0,1]}}}]}],"
            + "image:[{file:mapData/tile.png,body:0,renderOrder:1,center:0,glDrawElements:[0,1,2],"
            + "glTexCoordPointer:[0,0,1,0,1,0.25],glVertexPointer:[-0.5,-0.2,0.5,-0.2,0.5,0.2]}],"
            + "joint:[{type:wheel,name:rearAxle,bodyA:0,bodyB:1,anchorA:{x:-0.5,y:-0.5},anchorB:0,"
            + "localAxisA:{x:0,y:1},enableMotor:true,maxMotorTorque:20,motorSpeed:-10,springDampingRatio:0.7,"
            + "springFrequency:4},{type:gear,name:g,bodyA:0,bodyB:1}]}";

    private static void near(float expected, float actual) {
        // A tolerance of 1e-4 absorbs the float error of the divide-by-100 and degree conversions.
        assertEquals(expected, actual, 1e-4f);
    }

    private static void near(float x, float y, Vector2 v) {
        near(x, v.x);
        near(y, v.y);
    }

    private static Filter filter(String key) {
        return BodyRegistry.fixtures.get(key).getFilterData();
    }

    @Test
    public void levelFileBuildsTilesGroundBodiesJointsBikeAndSensors() throws Exception {
        // The files have to be in place before BodyRegistry.init() and MapLoader read them; the
        // bike file sits at the root as /bike.json.
        StandIns.gdx();
        StandIns.assets = dir.getRoot();
        new File(dir.getRoot(), "maps").mkdir();
        new File(dir.getRoot(), "mapData").mkdir();
        Files.writeString(dir.getRoot().toPath().resolve("maps/level.map"), MAP);
        Files.writeString(dir.getRoot().toPath().resolve("bike.json"), BIKE);
        // The 1x1 pixel image is copied in as the tile.png the level names.
        Files.copy(new File("src/main/assets/donotdelete/pixel.png").toPath(), dir.getRoot().toPath().resolve("mapData/tile.png"));
        BodyRegistry.init();
        // Gravity points down the negative y axis.
        World world = new World(new Vector2(0, -10), true);

        MapLoader map = new MapLoader("/maps/level.map", world);

        near(-480, map.topLeft.posY);
        near(4000, map.bottomRight.posX);
        // The tile's texture is the very one cached under tile.png, not a second load.
        MeshData hill = (MeshData) map.tiles.get(0);
        assertEquals(1, map.tiles.items.size());
        assertSame(map.textureCache.get("tile.png"), hill.texture);
        // With five floats per vertex, x at 0 and v at 4, index 5 is the second vertex's x (200)
        // and index 14 is the third vertex's v (1).
        near(200, hill.vertices[5]);
        near(1, hill.vertices[14]);
        near(200, hill.scaleX); // a 1x1 texture stretched over the 200x100 box
        // Nine bodies: ground, chassis, wheel, lift, the bike file's frame, rear and ramp, and the
        // two sensors.
        assertEquals(9, world.getBodyCount());

        // Terrain edges: offset by the terrain position, then 100 map units to one metre.
        Body ground = BodyRegistry.bodies.get(">ground");
        assertEquals(BodyType.StaticBody, ground.getType());
        // Both slope edges become fixtures of the one static ground body.
        assertEquals(2, ground.getFixtureList().size);
        EdgeShape edge = (EdgeShape) BodyRegistry.fixtures.get(">ground>slope>edge1").getShape();
        Vector2 v = new Vector2();
        // edge1 is the second listed edge, (1,2). Its point (300,0) plus the position (100,0)
        // gives (400,0), which is 4 metres, and (300,-50) gives (4,-0.5), with y kept as written.
        edge.getVertex1(v);
        near(4, 0, v);
        edge.getVertex2(v);
        near(4, -0.5f, v);

        Body chassis = BodyRegistry.bodies.get(">chassis");
        Body wheel = BodyRegistry.bodies.get(">wheel");
        assertEquals(BodyType.DynamicBody, chassis.getType());
        assertEquals(BodyType.KinematicBody, BodyRegistry.bodies.get(">lift").getType());
        // Entity positions are divided by 100 without flipping y, so (200,-100) becomes (2,-1).
        // The 90 degree angle becomes π/2, and radius 25 becomes 0.25.
        near(2, -1, chassis.getPosition());
        near((float) Math.PI / 2, wheel.getAngle());
        near(0.25f, BodyRegistry.fixtures.get(">wheel>wheel").getShape().getRadius());
        // The filter comes from the attributes; an entity's fixture is keyed by the entity's name
        // twice.
        assertEquals(2, filter(">chassis>chassis").categoryBits);
        assertEquals(-1, filter(">chassis>chassis").groupIndex);

        RevoluteJoint axle = (RevoluteJoint) BodyRegistry.joints.get(">axle");
        assertSame(chassis, axle.getBodyA());
        assertSame(wheel, axle.getBodyB());
        // The anchor (250,-150) becomes (2.5,-1.5), and a motor speed of -360 degrees becomes -2π
        // radians.
        near(2.5f, -1.5f, axle.getAnchorA());
        assertTrue(axle.isMotorEnabled());
        near((float) -Math.PI * 2, axle.getMotorSpeed());

        // "bike.001" loads the bike's file, moved by the entity position (y down on the map).
        Body frame = BodyRegistry.bodies.get("/bike.json>frame");
        // The file's (1,2) plus the entity's (300,100) taken as (3,-1), with y negated, gives
        // (4,1).
        near(4, 1, frame.getPosition());
        assertEquals(4, filter("/bike.json>rear>tyre").categoryBits);
        // The file sets no mask, so the tyre keeps the default, which reads back as -1.
        assertEquals(-1, filter("/bike.json>rear>tyre").maskBits);
        // A body with no type is static, and its three-point chain gives two fixtures, one per
        // segment.
        assertEquals(BodyType.StaticBody, BodyRegistry.bodies.get("/bike.json>ramp").getType());
        assertEquals(2, BodyRegistry.bodies.get("/bike.json>ramp").getFixtureList().size);
        WheelJoint rearAxle = (WheelJoint) BodyRegistry.joints.get("/bike.json>rearAxle");
        assertSame(BodyRegistry.bodies.get("/bike.json>rear"), rearAxle.getBodyB());
        near(20, rearAxle.getMaxMotorTorque());
        near(4, rearAxle.getSpringFrequencyHz());
        assertEquals(2, BodyRegistry.joints.entries.size()); // "gear" is no type either reader builds
        // The image is drawn in pixels with y down, and v flipped to match.
        ShapeData image = (ShapeData) ((NamedGroup) frame.getUserData()).children.get(0);
        // The image's first vertex (-0.5,-0.2) in metres becomes (-50,20) in pixels, and the third
        // texture v of 0.25 becomes 0.75.
        near(-50, image.vertices[0]);
        near(20, image.vertices[1]);
        near(0.75f, image.vertices[14]);

        // Sensors are keyed under "sensors" with the sensor's name twice.
        Fixture finish = BodyRegistry.fixtures.get("sensors>finish>finish");
        assertTrue(finish.isSensor());
        // Radius 40 becomes 0.4, and the position (1800,-100) becomes (18,-1).
        near(0.4f, ((CircleShape) finish.getShape()).getRadius());
        near(18, -1, finish.getBody().getPosition());
        // With no filter attribute the finish keeps category 1 and mask -1, while the mine's
        // filter_categoryBits sets 8.
        assertEquals(1, finish.getFilterData().categoryBits);
        assertEquals(-1, finish.getFilterData().maskBits);
        assertEquals(8, filter("sensors>mine>mine").categoryBits);
        assertFalse(BodyRegistry.fixtures.get(">chassis>chassis").isSensor());
        world.dispose();
    }

    @Test
    public void aCharacterAcrossTheReadersThousandByteChunksStaysWhole() throws Exception {
        StandIns.gdx();
        StandIns.assets = dir.getRoot();
        // Files.writeString writes UTF-8, so 999 one-byte characters put the two-byte é at bytes
        // 999 and 1000, across the first 1000-byte boundary, with the three-byte € after it.
        String text = "x".repeat(999) + "\u00e9\u20ac";
        Files.writeString(dir.getRoot().toPath().resolve("text.json"), text);
        // The text only reads back equal if the two halves of é, split between chunks, are decoded
        // together.
        assertEquals(text, ResourceReader.readText("/text.json"));
    }

    @Test
    public void aMalformedNumberStopsTheLoadWithItsError() throws Exception {
        StandIns.gdx();
        StandIns.assets = dir.getRoot();
        new File(dir.getRoot(), "maps").mkdir();
        // The only fault is density=heavy in the chassis attributes, and the ground is read before
        // it.
        Files.writeString(dir.getRoot().toPath().resolve("maps/bad.map"), "dimension: 0,-480,4000,480\n-\ntextures: \n-\n-\n"
                + "COLLISIONS==>\nflat\nposition: (0,0,0)\ndimension: (300,0,0)\nvertices: (0,0),(300,0)\nedges: (0,1)\nattributes: (kind=rock)\n"
                + "ENTITIES==>\nchassis\nposition: (200,-100,0)\n" + body("dynamic", 0, "polygon").replace("(density=1)", "(density=heavy)")
                + "vertices: (-50,-20),(50,-20),(50,20),(-50,20)\n");
        BodyRegistry.init();
        World world = new World(new Vector2(0, -10), true);
        try {
            // The loader does not catch the NumberFormatException: it reaches the caller with the
            // bad text in its message.
            new MapLoader("/maps/bad.map", world);
            fail();
        } catch (NumberFormatException e) {
            assertTrue(e.getMessage().contains("heavy"));
        }
        // What was read before the error stays in the world: the ground, and the body without its fixture.
        assertEquals(1, BodyRegistry.bodies.get(">ground").getFixtureList().size);
        // The chassis body is created before its density is parsed, so it stays in the world with
        // no fixture.
        assertEquals(0, BodyRegistry.bodies.get(">chassis").getFixtureList().size);
        world.dispose();
    }

    @Test
    public void theFilesMassTintPropertiesAndRopeLengthHoldAndABodyTakesItsJointsOutOfTheRegistry() throws Exception {
        StandIns.gdx();
        StandIns.assets = dir.getRoot();
        new File(dir.getRoot(), "maps").mkdir();
        new File(dir.getRoot(), "mapData").mkdir();
        // The bike entry here is plain "bike", yet it still loads /bike.json. The rope's maxlength
        // of 150 becomes 1.5 metres.
        Files.writeString(dir.getRoot().toPath().resolve("maps/rope.map"), "dimension: 0,-480,4000,480\n-\ntextures: \n-\n-\n"
                + "ENTITIES==>\nchassis\nposition: (200,-100,0)\n" + body("dynamic", 0, "polygon")
                + "vertices: (-50,-20),(50,-20),(50,20),(-50,20)\n\n"
                + "wheel\nposition: (250,-150,0)\n" + body("dynamic", 0, "circle") + "radius: 25\n\n"
                + "tether\nposition: (0,0,0)\nattributes: (entityType=physicsJoint);(jointType=rope);(bodyA=chassis)"
                + ";(bodyB=wheel);(worldAnchorA=200,-100);(worldAnchorB=250,-150);(collideConnected=false);(maxlength=150)\n"
                + "bike\nposition: (0,0,0)\nattributes: (entityType=gameObject)\n");
        // The frame gains mass 2, inertia 0.5 and two custom properties, and its image gains a
        // colour tint.
        Files.writeString(dir.getRoot().toPath().resolve("bike.json"), BIKE
                .replace("{name:frame,", "{name:frame,massData-mass:2,massData-I:0.5,customProperties:[{name:rider,string:kim},{name:gears,int:3}],")
                .replace("renderOrder:1,", "renderOrder:1,colorTint:[255,128,0,255],"));
        Files.copy(new File("src/main/assets/donotdelete/pixel.png").toPath(), dir.getRoot().toPath().resolve("mapData/tile.png"));
        BodyRegistry.init();
        World world = new World(new Vector2(0, -10), true);

        new MapLoader("/maps/rope.map", world);

        // Mass data given in the file stands, though the fixtures are dense.
        near(1, BodyRegistry.bodies.get(">chassis").getMass());
        // As with the chassis, whose 1 by 0.4 metre box at density 1 alone would weigh 0.4, the
        // file's mass of 1 stands for the wheel.
        near(1, BodyRegistry.bodies.get(">wheel").getMass());
        Body frame = BodyRegistry.bodies.get("/bike.json>frame");
        near(2, frame.getMass());
        near(0.5f, frame.getInertia());
        near(1.5f, ((RopeJoint) BodyRegistry.joints.get(">tether")).getMaxLength());
        NamedGroup group = (NamedGroup) frame.getUserData();
        assertEquals("kim", group.parent.get("rider"));
        // An int property is stored as its text, "3".
        assertEquals("3", group.parent.get("gears"));
        // A tint of 255,128,0,255 is scaled to 0 to 1, so green is 128/255 and blue is 0.
        near(128 / 255f, ((ShapeData) group.children.get(0)).colorTint.g);
        near(0, ((ShapeData) group.children.get(0)).colorTint.b);

        // The frame's wheel joint goes with it; unloading that joint afterwards does nothing.
        BodyRegistry.destroyBody(world, "/bike.json>frame");
        // Destroying the frame also took its wheel joint out of the registry.
        assertNull(BodyRegistry.joints.get("/bike.json>rearAxle"));
        BodyRegistry.destroyJoint(world, "/bike.json>rearAxle");
        // Only the tether is left, because the second removal found nothing to destroy.
        assertEquals(1, world.getJointCount());
        world.dispose();
    }
}
