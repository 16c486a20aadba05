#version 330 core

// Opaque terrain vertex shader with foliage wind, entity crush and blast push
// (dorravo-visual:blocks/block_layer_opaque, put in place of the opaque block layer's vertex shader by
// SodiumShaderChunkRendererMixin263). The wind data comes two ways, both written by GrassMesh: the u_HfBlock
// uniform buffer (TerrainWindUbo) and the loose u_Hf* uniforms (SodiumGLDrawContextMixin); the loose ones win
// while u_HfEnable is set.

layout(std140) uniform u_HfBlock {
    vec4 HfWind;      // 0: wind dir x, wind dir z, amplitude, phase
    vec4 HfCrush[8];  // 1-8: entity x, y, z, radius
    vec4 HfBlast[4];  // 9-12: blast x, y, z, radius
    vec4 HfBlastP;    // 13: power of each blast
    vec4 HfCounts;    // 14: crush count, blast count
    vec4 HfBox;       // 15: xz bounds of crush and blasts
    vec4 HfCam;       // 16: camera x, y, z
    vec4 HfEnable;    // 17: x > 0.5 when any effect is on
};

uniform vec4 u_HfWind;
uniform vec4 u_HfCrush[8];
uniform vec4 u_HfBlast[4];
uniform vec4 u_HfBlastP;
uniform vec2 u_HfCounts;
uniform vec4 u_HfBox;
uniform vec3 u_HfCam;
uniform float u_HfEnable;

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;
uniform vec3 u_RegionOffset;

in vec3 a_Position;
in vec4 a_Color;
in vec2 a_TexCoord;
in vec2 a_LightCoord;

out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_LightCoord;

void main() {
    bool loose = u_HfEnable > 0.5;
    vec4 wind = loose ? u_HfWind : HfWind;
    vec2 counts = loose ? u_HfCounts : HfCounts.xy;
    vec3 cam = loose ? u_HfCam : HfCam.xyz;
    vec4 box = loose ? u_HfBox : HfBox;
    float enable = loose ? u_HfEnable : HfEnable.x;

    vec3 pos = a_Position + u_RegionOffset;
    if (enable > 0.5) {
        vec3 world = pos + cam;
        // Only the part above the block's base moves; the base stays rooted.
        float h = clamp(fract(a_Position.y), 0.0, 1.0);
        h *= h;
        float wave = sin(wind.w + world.x * 0.35 + world.z * 0.27);
        pos.xz += wind.xy * (wind.z * 0.12 * wave * h);
        if (world.x >= box.x && world.z >= box.y && world.x <= box.z && world.z <= box.w) {
            // Entities press the plant away from them, strongest close to the entity.
            for (int i = 0; i < int(counts.x) && i < 8; i++) {
                vec4 c = loose ? u_HfCrush[i] : HfCrush[i];
                vec2 away = world.xz - c.xz;
                float d = length(away);
                if (d < c.w && d > 0.001) pos.xz += away / d * (1.0 - d / c.w) * 0.35 * h;
            }
            // Blasts throw the plant away from their centre by their power.
            for (int i = 0; i < int(counts.y) && i < 4; i++) {
                vec4 b = loose ? u_HfBlast[i] : HfBlast[i];
                float p = loose ? u_HfBlastP[i] : HfBlastP[i];
                vec2 away = world.xz - b.xz;
                float d = length(away);
                if (d < b.w && d > 0.001) pos.xz += away / d * (1.0 - d / b.w) * p * 0.5 * h;
            }
        }
    }

    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(pos, 1.0);
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    v_LightCoord = a_LightCoord;
}
